/*
 * Converts the drawable to a bitmap once for each new drawable and uses it as a BitmapShader with
 * clamped edges. On every draw it scales and moves the shader so the picture covers the padded
 * content box, centred, then paints a circle whose diameter is the box's smaller side.
 */
package com.milavio.cgwl.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Draws its picture centre-cropped into a circle.
 */
public class CircleImageView extends ImageView {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Matrix matrix = new Matrix();
    private Bitmap bitmap;
    private Drawable lastDrawable;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || w <= 0 || h <= 0) {
            return;
        }
        // Objects are compared by identity: the bitmap and shader are only rebuilt when a
        // different Drawable object is set.
        if (drawable != lastDrawable) {
            lastDrawable = drawable;
            bitmap = toBitmap(drawable, w, h);
            // A BitmapDrawable can hold no bitmap; lastDrawable is already set, so later draws end
            // at the null check below.
            if (bitmap == null) {
                return;
            }
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        Bitmap bmp = bitmap;
        if (bmp == null) {
            return;
        }
        // The cover scale is the larger of the two ratios. Example: a 200x100 bitmap in a 100x100
        // box gets max(0.5, 1) = 1, and x is shifted by (100 - 200) / 2 = -50 to centre it.
        float scale = Math.max((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(getPaddingLeft() + (w - bmp.getWidth() * scale) / 2f,
                getPaddingTop() + (h - bmp.getHeight() * scale) / 2f);
        paint.getShader().setLocalMatrix(matrix);
        canvas.drawCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, Math.min(w, h) / 2f, paint);
    }

    private Bitmap toBitmap(Drawable drawable, int w, int h) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size, such as a plain colour, is drawn at the view's
        // content size.
        int bw = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : w;
        int bh = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : h;
        Bitmap bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // The bounds are saved and restored so that drawing into the bitmap does not change the
        // drawable's layout elsewhere.
        Rect old = drawable.copyBounds();
        drawable.setBounds(0, 0, bw, bh);
        drawable.draw(c);
        drawable.setBounds(old);
        return bmp;
    }
}
