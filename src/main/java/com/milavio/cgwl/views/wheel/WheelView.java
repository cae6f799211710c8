/*
 * Draws a fixed band in the middle and the items around the current one, each shifted by offset,
 * the part of an item the wheel has turned. Every move goes through scrollByPx, whether it comes
 * from a drag, a Scroller fling, a tap or a snap. scrollByPx steps currentItem by one whenever
 * offset passes half an item, and pins offset at the list's ends. Once touching and scrolling
 * stop, justify animates offset back to 0 so an item rests in the band. Listeners hear each single
 * step through changeCurrent, so a fling over several items reports each one in turn.
 */
package com.milavio.cgwl.views.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.milavio.cgwl.views.wheel.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: the current item sits highlighted in the middle; dragging, flinging or
 * tapping an item turns it, and every change of the current item is told to the listeners.
 */
public class WheelView extends View {

    private WheelViewAdapter adapter;
    private int visibleItems = 5;
    private int currentItem = 0;
    /**
     * Pixels the items are shifted from rest, kept within half an item height either way; a
     * positive value moves items down, towards earlier indexes.
     */
    private float offset = 0;
    private int itemHeight;
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Paint bandPaint = new Paint();
    private Paint linePaint = new Paint();
    private Scroller scroller;
    /**
     * The Scroller reports positions measured from 0, so each step is the change from this value.
     */
    private int lastScrollY;
    private VelocityTracker velocityTracker;
    private float downY;
    private float lastY;
    private boolean moved;
    /**
     * True from down to up or cancel; it keeps computeScroll from snapping while a finger holds
     * the wheel.
     */
    private boolean touching;
    private int touchSlop;
    private int minFling;
    private int maxFling;
    private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        itemHeight = (int) (40 * d);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        bandPaint.setColor(Color.parseColor("#F2F2F2"));
        linePaint.setColor(Color.parseColor("#E0E0E0"));
        linePaint.setStrokeWidth(Math.max(1, d));
        scroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity();
        maxFling = vc.getScaledMaximumFlingVelocity();
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        this.adapter = adapter;
        scroller.forceFinished(true);
        offset = 0;
        int count = getItemsCount();
        // A shorter list clamps the current item to its last index without telling the listeners.
        if (currentItem >= count) {
            currentItem = Math.max(count - 1, 0);
        }
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        scroller.forceFinished(true);
        offset = 0;
        // An index out of range is ignored and the current item stays.
        changeCurrent(index);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void changeCurrent(int index) {
        // Setting the same index again is not a change, so no callback fires.
        if (index < 0 || index >= getItemsCount() || index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        // Loops over a copy, so a listener may add listeners during its callback without a
        // ConcurrentModificationException.
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    /**
     * Moves the items by dy pixels, changing the current item on the way. Returns true when an
     * end of the list stops the move.
     */
    private boolean scrollByPx(float dy) {
        offset += dy;
        // Example with itemHeight 80: a +100 px drag from rest gives offset 100 > 40, so the wheel
        // steps to the previous item and offset becomes 20.
        while (offset > itemHeight / 2f && currentItem > 0) {
            offset -= itemHeight;
            changeCurrent(currentItem - 1);
        }
        while (offset < -itemHeight / 2f && currentItem < getItemsCount() - 1) {
            offset += itemHeight;
            changeCurrent(currentItem + 1);
        }
        boolean edge = false;
        float limit = itemHeight / 2f;
        // Offset can only be past half an item here at an end of the list, where there is no
        // neighbour to step to, so it is pinned and the caller is told.
        if (offset > limit) {
            offset = limit;
            edge = true;
        } else if (offset < -limit) {
            offset = -limit;
            edge = true;
        }
        invalidate();
        return edge;
    }

    private void smoothScroll(int dy) {
        lastScrollY = 0;
        // Animates from 0 to dy over 250 ms; computeScroll turns each step into a scrollByPx call.
        scroller.startScroll(0, 0, 0, dy, 250);
        invalidate();
    }

    private void justify() {
        // Scrolls by the rounded -offset; when that rounds to 0, the leftover fraction is simply
        // zeroed.
        int d = Math.round(-offset);
        if (d == 0) {
            offset = 0;
            invalidate();
        } else {
            smoothScroll(d);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            boolean edge = scrollByPx(y - lastScrollY);
            lastScrollY = y;
            if (edge) {
                // Reaching an end stops a fling at once instead of pushing against the edge for
                // the rest of its time.
                scroller.forceFinished(true);
            }
            // After a fling or snap ends with no finger down, justify runs; after a snap the
            // offset is almost 0, so the next justify just zeros it.
            if (scroller.isFinished() && !touching) {
                justify();
            }
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or empty wheel returns false, so it takes none of the gesture.
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                touching = true;
                moved = false;
                downY = lastY = event.getY();
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement only counts once the finger leaves the touch slop; lastY keeps moving
                // before then, so the distance inside the slop is never applied.
                if (!moved && Math.abs(event.getY() - downY) > touchSlop) {
                    moved = true;
                }
                if (moved) {
                    scrollByPx(event.getY() - lastY);
                }
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                velocityTracker.computeCurrentVelocity(1000, maxFling);
                float vy = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !moved) {
                    // A tap moves by its distance from the band in rows. Example: height 200,
                    // itemHeight 40, tap at y 180 gives (180 - 100) / 40 = 2, so the target is
                    // currentItem + 2, clamped to the list.
                    int rows = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
                    int target = Math.max(0, Math.min(getItemsCount() - 1, currentItem + rows));
                    // Subtracting offset makes the target stop exactly at rest.
                    smoothScroll(Math.round(-(target - currentItem) * itemHeight - offset));
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(vy) > minFling) {
                    lastScrollY = 0;
                    // Very wide bounds leave it to scrollByPx to decide where the list ends.
                    scroller.fling(0, 0, 0, (int) vy, 0, 0, -1000000, 1000000);
                    invalidate();
                } else {
                    // A cancel, or an up too slow to fling, only snaps to the nearest item.
                    justify();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (120 * getResources().getDisplayMetrics().density);
        // Tall enough for visibleItems rows; the width asks for 120 dp unless the parent fixes it.
        int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float top = centerY - itemHeight / 2f;
        float bottom = centerY + itemHeight / 2f;
        canvas.drawRect(0, top, getWidth(), bottom, bandPaint);
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Moves the baseline so the text is vertically centred on y.
        float textShift = -(fm.ascent + fm.descent) / 2f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float avail = Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 1);
        // The distance at which fading would reach zero. Example: with 5 visible rows of 40 px,
        // reach is 120, so an item 80 px away is drawn at 1 - 80/120 = 1/3 alpha, never less than
        // 0.15.
        float reach = itemHeight * (visibleItems / 2f + 0.5f);
        // One extra row on each side, so items scrolling in at the edges are drawn; 5 visible
        // items give i from -3 to 3.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= count) {
                continue;
            }
            float y = centerY + i * itemHeight + offset;
            float fade = Math.max(0.15f, 1f - Math.abs(y - centerY) / reach);
            textPaint.setColor(i == 0 ? Color.parseColor("#028BE6") : Color.parseColor("#333333"));
            // The current item is always drawn at full strength in the accent colour, even while
            // offset moves it off centre.
            textPaint.setAlpha((int) (255 * (i == 0 ? 1f : fade)));
            CharSequence text = adapter.getItemText(index);
            // Text wider than the padded width is cut short with an ellipsis.
            CharSequence shown = TextUtils.ellipsize(text == null ? "" : text, textPaint, avail, TextUtils.TruncateAt.END);
            canvas.drawText(shown.toString(), cx, y + textShift, textPaint);
        }
    }
}
