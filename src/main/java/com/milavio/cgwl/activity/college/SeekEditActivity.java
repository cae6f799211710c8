/*
 * Lets the user compose a new post with a title, a body and up to six photos, then uploads it.
 * Photos live in an insertion-ordered map keyed by file path, with a leading "ADD" entry that
 * stands for the add button. onActivityResult adds entries from the gallery or the camera, and
 * onResume redraws the thumbnail row from the map. The publish button is enabled only while both
 * text fields hold text, and saveDataAsy sends the fields plus every non-ADD path as files to
 * /info/save, closing the screen on a success code of "0".
 */
package com.milavio.cgwl.activity.college;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.BaseActivity;
import com.milavio.cgwl.http.HttpUtil;
import com.milavio.cgwl.http.ProtocolHelper;
import com.milavio.cgwl.pojo.ResponseObject;
import com.milavio.cgwl.utils.Cache;
import com.milavio.cgwl.utils.HaveSdCard;
import com.milavio.cgwl.utils.NetWorkTools;
import com.milavio.cgwl.utils.StringUtils;
import com.milavio.cgwl.utils.TileBitmap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;

public class SeekEditActivity extends BaseActivity {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private final static int IMAGE_REQUEST_CODE = 0;
    private final static int CAMERA_REQUEST_CODE = 1;
    private final static int RESULT_REQUEST_CODE = 2;

    private LinearLayout navBack;
    private LinearLayout navSave;
    private TextView title;
    private Dialog imagePicker;


    private Map data;

    /**
     * Insertion order sets each thumbnail's place and tag. "ADD" is put first in onCreate, so it
     * sits at index 0 and counts toward size(). Putting a path again keeps its place and only
     * replaces the bitmap.
     */
    private Map<String, Bitmap> photos = new LinkedHashMap<String, Bitmap>();

    private EditText seekTitle;
    private EditText seekContent;
    private LinearLayout photosView;
    private String seekId;

    /**
     * Folder where camera photos are written under a timestamp name.
     */
    private String IMAGE_PATH = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.col_seek_edit);

            navBack = (LinearLayout) findViewById(R.id.nav_back);
            navBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.finish();
                }
            });
            title = (TextView) findViewById(R.id.nav_title);
            title.setText("分享资讯");

            navSave = (LinearLayout) findViewById(R.id.nav_save);
            // The publish button starts greyed out and disabled until the text watcher sees both
            // fields filled.
            navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_a);
            navSave.setEnabled(false);
            navSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        saveDataAsy();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "咨询发布失败，请重试", Toast.LENGTH_LONG).show();
                    }
                }
            });

            photosView = (LinearLayout) findViewById(R.id.photos);
            // The placeholder is inserted before any photo so that it takes index 0.
            photos.put("ADD", null);

            seekTitle = (EditText) findViewById(R.id.seek_title);
            seekContent = (EditText) findViewById(R.id.seek_content);
            // One watcher serves both fields, because it checks both of them on any change.
            seekTitle.addTextChangedListener(textWatcher);
            seekContent.addTextChangedListener(textWatcher);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            saveImageInView();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void saveImageInView() throws Exception {
        // The row is rebuilt from scratch on each call, so thumbnails and tags match the current
        // map order.
        photosView.removeAllViews();
        int index = 0;
        for (String key : photos.keySet()){
            ImageView iv = new ImageView(activity);
            iv.setTag(index);
            // These sizes and margins are in pixels, not density-independent units.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(130, 130);

            if(key.equals("ADD")){
                iv.setBackgroundResource(R.mipmap.pro_add_photo);
            }else{
                Bitmap bitmap = photos.get(key);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);

                // setBackground exists from API level 16, the level this method is annotated with.
                iv.setBackground(new BitmapDrawable(bitmap));
            }
            lp.setMargins(5, 0, 5, 0);
            iv.setLayoutParams(lp);

            // 只有第一个（添加）按钮打开图片选择
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the tag-0 view, the add button, reacts. size() counts the ADD entry:
                    // ADD plus 6 photos gives 7, so the picker is refused, while 6 entries (5
                    // photos) still open it.
                    int tag = (Integer)v.getTag();
                    if(tag == 0){
                        if(photos.size()>6){
                            Toast.makeText(activity, "图片数6张已满", Toast.LENGTH_SHORT).show();
                        }else{
                            showImagePicker();
                        }
                    }
                }
            });
            photosView.addView(iv);
            index++;
        }
    }

    private void showImagePicker(){
        // A new dialog is built on every call and stored in imagePicker, which pickerItemClick
        // later cancels.
        View view = getLayoutInflater().inflate(R.layout.view_choose_photo, null);
        imagePicker = new Dialog(this, R.style.transparentFrameWindowStyle);
        imagePicker.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = imagePicker.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = this.getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.FILL_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        imagePicker.onWindowAttributesChanged(wl);
        imagePicker.setCanceledOnTouchOutside(true);
        imagePicker.show();
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Both fields are checked on every change to either one, so clearing one of them
            // disables publishing again.
            if(StringUtils.isNotBlank(seekTitle.getText().toString()) && StringUtils.isNotBlank(seekContent.getText().toString())){
                navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_b);
                navSave.setEnabled(true);
            }else{
                navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_a);
                navSave.setEnabled(false);
            }
        }
    };

    /**
     * Dispatches a picker dialog click by view id and expects imagePicker to have been created by
     * showImagePicker. The camera or gallery activity is started before the dialog is cancelled,
     * and unknown ids are ignored.
     */
    public void pickerItemClick(View view) throws Exception {
        switch (view.getId()){
            case R.id.openCamera:
                openCamera();
                imagePicker.cancel();
                break;
            case R.id.openPhones:
                openPhones();
                imagePicker.cancel();
                break;
            case R.id.cancel:
                imagePicker.cancel();
                break;
            default:

                break;
        }
    }

    private void openPhones(){
        Intent intentFromGallery = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentFromGallery.setType("image/*"); // 设置文件类型
        intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
    }
    private void openCamera(){
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than cancel is handled, and onResume runs afterwards to draw the new
        // thumbnail.
        if (resultCode != RESULT_CANCELED) {

            switch (requestCode) {
                // 如果是直接从相册获取
                case IMAGE_REQUEST_CODE:
                    // The picked URI is resolved to a file path through the MediaStore DATA
                    // column, because entries are keyed and later uploaded by path; a URI with no
                    // authority is skipped.
                    Uri uri = data.getData();
                    if (StringUtils.isNotBlank(uri.getAuthority())) {
                        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                String pathImage = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                                Bitmap addbmp = TileBitmap.decode(pathImage);
                                // A row with no path or a file that is no picture is left out.
                                if (addbmp != null) {
                                    photos.put(pathImage, addbmp);
                                }
                            }
                            cursor.close();
                        }
                    }
                    break;
                // 如果是调用相机拍照时
                case CAMERA_REQUEST_CODE:
                    if (HaveSdCard.hasSdcard()) {
                        // The name is ten digits, month down to second, plus .jpeg; two shots in
                        // the same second share a key, so the later one replaces the earlier
                        // entry.
                        SimpleDateFormat df = new SimpleDateFormat("MMddHHmmss");
                        final String pathImage = IMAGE_PATH + df.format(new Date()) + ".jpeg";
                        // With no output URI given, the camera returns its picture as a Bitmap in
                        // the "data" extra.
                        final Bitmap addbmp = (Bitmap) data.getExtras().get("data");
                        photos.put(pathImage, addbmp);
                        // run() executes saveFile on this thread, so the file exists before the
                        // upload reads it by path, or the photo has left the map.
                        new Thread(){
                            @Override
                            public void run() {
                                super.run();
                                saveFile(addbmp, pathImage);
                            }
                        }.run();
                    } else {
                        Toast.makeText(getApplicationContext(), "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    //保存文件
    protected void saveFile(Bitmap bitmap, String fileName){
        // Writes the bitmap at full JPEG quality to the given path, which is also its key in
        // photos.
        try{
            File dirFile = new File(fileName);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dirFile));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        }catch (Exception e){
            e.printStackTrace();
            // A photo whose file could not be written would fail the upload, so it is not kept.
            photos.remove(fileName);
        }
    }

    private void saveDataAsy() throws Exception {

        // With no network nothing is sent, and the screen stays open with its input.
        if (!NetWorkTools.isNetAvailable(activity)) {
            Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
        } else {

            RequestParams params = new RequestParams();
            params.add("userId", Cache.userinfo.getUserId());
            params.add("title", seekTitle.getText().toString());
            params.add("content", seekContent.getText().toString());

            // One slot per photo, which is size() minus the ADD entry: ADD plus 2 photos gives an
            // array of 2, filled in thumbnail order.
            File[] files = new File[photos.size()-1];
            int index = 0;
            for(String key : photos.keySet()){
                if(key.equals("ADD")){
                    continue;
                }

                File file = new File(key);
                files[index] = file;
                index ++;
            }
            // One timestamp name, year down to second, is passed for the whole file array.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            String fileName = df.format(new Date())+".jpeg";

            params.put("photos", files, "image/jpeg", fileName);

            HttpUtil.post("/info/save", params, new AsyncHttpResponseHandler() {

                // Shown when the handler is constructed, just before the request is posted, and
                // dismissed in both callbacks.
                ProgressDialog progressDialog = ProgressDialog.show(activity, "", "咨询发布中，请稍后...");

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                        // Only a "0" code closes the screen; other codes show the server's message
                        // and keep the input for another try. The dismiss comes after the try
                        // block, so a parse failure also removes the dialog.
                        if(resInfo.getSuccess().equals("0")){
                            activity.finish();
                        }else{
                            Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    progressDialog.dismiss();
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // A transport failure leaves the form and photos as they are, so the user can
                    // publish again.
                    Toast.makeText(activity, "咨询发布失败，请重试", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }
            });
        }
    }
}
