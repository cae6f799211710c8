/*
 * Lets the user fill in a fund listing, attach up to six pictures from the gallery or camera, and
 * post it all to the server. Each text change re-reads every field and enables the publish button
 * only when the checked fields are non-blank. The ordered photos map is shared state: its first
 * entry is the "ADD" placeholder put in onCreate, and later entries map image file paths to
 * bitmaps. That map drives both the thumbnail row rebuilt in onResume and the file list sent by
 * saveDataAsy. After a successful post the activity returns result code 100 and finishes.
 */
package com.milavio.cgwl.activity.project;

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

public class ZjEditActivity extends BaseActivity {

    /**
     * Request codes that tell onActivityResult whether a gallery pick (0) or a camera shot (1)
     * came back.
     */
    private static final int IMAGE_REQUEST_CODE = 0;
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int RESULT_REQUEST_CODE = 2;

    private LinearLayout navBack;
    private TextView title;
    private LinearLayout navSave;

    /**
     * Each EditText has a String copy filled by mTextWatcher, and saveDataAsy sends those copies,
     * so what is posted is the text as of the last change event.
     */
    private EditText fundName;
    private String fundNameStr;
    private EditText fundLimit;
    private String fundLimitStr;
    private EditText fundField;
    private String fundFieldStr;
    private EditText fundAddr;
    private String fundAddrStr;
    private EditText fundDesc;
    private String fundDescStr;
    private EditText contactTele;
    private String contactTeleStr;
    private EditText resourceRequire;
    private String resourceRequireStr;
    private EditText resourceShare;
    private String resourceShareStr;

    private Dialog imagePicker;
    /**
     * Insertion-ordered, so the "ADD" key put first in onCreate stays at position 0 and becomes
     * the tile with tag 0. Every other key is an image file path that saveDataAsy turns into an
     * upload file.
     */
    private Map<String, Bitmap> photos = new LinkedHashMap<>();

    private LinearLayout photosView;
    /**
     * Camera pictures are written to this folder, named from month, day and time to the second.
     */
    private String IMAGE_PATH = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.pro_zj_edit);

            navBack = (LinearLayout) findViewById(R.id.nav_back);
            navBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
            title = (TextView) findViewById(R.id.nav_title);
            title.setText("发布好资金");
            navSave = (LinearLayout) findViewById(R.id.nav_save);
            navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_a);
            // Publishing starts disabled; mTextWatcher enables it once the required fields are
            // filled.
            navSave.setEnabled(false);
            navSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Any exception thrown while building or sending the request shows the
                        // failure toast instead of ending the activity.
                        saveDataAsy();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "好资金发布失败，请重试", Toast.LENGTH_LONG).show();
                    }
                }
            });

            fundName = (EditText) findViewById(R.id.pro_zj_name);
            fundLimit = (EditText) findViewById(R.id.pro_zj_amount);
            fundField = (EditText) findViewById(R.id.pro_zj_intent_field);
            fundDesc = (EditText) findViewById(R.id.pro_zj_desc);
            fundAddr = (EditText) findViewById(R.id.pro_zj_address);
            contactTele = (EditText) findViewById(R.id.pro_zj_contact_tel);
            resourceRequire = (EditText) findViewById(R.id.pro_zj_res_qequ);
            resourceShare = (EditText) findViewById(R.id.pro_zj_res_share);

            // One shared watcher is attached to all eight fields, so a change in any of them
            // re-checks the whole form.
            fundName.addTextChangedListener(mTextWatcher);
            fundLimit.addTextChangedListener(mTextWatcher);
            fundField.addTextChangedListener(mTextWatcher);
            fundDesc.addTextChangedListener(mTextWatcher);
            fundAddr.addTextChangedListener(mTextWatcher);
            contactTele.addTextChangedListener(mTextWatcher);
            resourceRequire.addTextChangedListener(mTextWatcher);
            resourceShare.addTextChangedListener(mTextWatcher);

            photosView = (LinearLayout) findViewById(R.id.photos);
            // The placeholder has no bitmap; it only reserves the first slot for the add-photo
            // tile.
            photos.put("ADD",null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Rebuilding here also picks up pictures added in onActivityResult, which Android
            // calls before the activity resumes.
            saveImageInView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every field is re-read on each change, not just the edited one, so the String copies
            // always match the whole form.
            fundNameStr = fundName.getText().toString();
            fundLimitStr = fundLimit.getText().toString();
            fundFieldStr = fundField.getText().toString();
            fundAddrStr = fundAddr.getText().toString();
            fundDescStr = fundDesc.getText().toString();
            contactTeleStr = contactTele.getText().toString();
            resourceRequireStr = resourceRequire.getText().toString();
            resourceShareStr = resourceShare.getText().toString();
            fundNameStr = fundName.getText().toString();

            // Only these fields are tested, so an empty resource share text still allows
            // publishing.
            if (StringUtils.isNotBlank(fundNameStr) &&
                    StringUtils.isNotBlank(fundLimitStr) &&
                    StringUtils.isNotBlank(fundFieldStr) &&
                    StringUtils.isNotBlank(fundAddrStr) &&
                    StringUtils.isNotBlank(fundDescStr) &&
                    StringUtils.isNotBlank(contactTeleStr) &&
                    StringUtils.isNotBlank(resourceRequireStr) &&
                    StringUtils.isNotBlank(fundNameStr)) {
                // The icon is swapped together with the enabled state, so the button's look
                // follows whether publishing is possible.
                navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_b);
                navSave.setEnabled(true);
            } else {
                navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_a);
                navSave.setEnabled(false);
            }
        }
    };

    //imageview中显示图片
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void saveImageInView() throws Exception{
        // Clears and rebuilds the whole row on each call, with one 130x130 tile per map entry in
        // map order.
        photosView.removeAllViews();
        int i=0;
        for (String key : photos.keySet()) {
            ImageView iv = new ImageView(activity);
            // The tag is the entry's position in the map; only position 0, the "ADD" tile, reacts
            // to clicks.
            iv.setTag(i);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(130, 130);
            if (key.equals("ADD")) {
                iv.setBackgroundResource(R.mipmap.pro_add_photo);
            } else {
                Bitmap bitmap = photos.get(key);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                // Shows the stored bitmap as the tile background.
                iv.setBackground(new BitmapDrawable(bitmap));
            }
            lp.setMargins(5, 0, 5, 0);
            iv.setLayoutParams(lp);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (int) v.getTag();
                    switch (tag) {
                        case 0:
                            // The size counts the placeholder, so with "ADD" plus six pictures the
                            // size is 7 and the picker is refused.
                            if(photos.size()>6){
                                Toast.makeText(activity,"图片数6张已满",Toast.LENGTH_SHORT).show();
                            }else{
                                showImagePicker();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            photosView.addView(iv);
            i++;
        }
    }

    //选择图片
    private void showImagePicker() {
        View view = getLayoutInflater().inflate(R.layout.view_choose_photo, null);
        // A new dialog is built on each call and kept in imagePicker, so pickerItemClick always
        // cancels the latest one.
        imagePicker = new Dialog(this, R.style.transparentFrameWindowStyle);
        imagePicker.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Window window = imagePicker.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.FILL_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Pushes the edited full-width attributes to the window; show() then displays the dialog
        // with them, and a touch outside cancels it.
        imagePicker.onWindowAttributesChanged(wl);
        imagePicker.setCanceledOnTouchOutside(true);
        imagePicker.show();
    }

    /**
     * dialog点击事件
     *
     * @param view
     */
    public void pickerItemClick(View view) throws Exception {
        // Each choice launches its picker and then closes the dialog; the picked image comes back
        // in onActivityResult.
        switch (view.getId()) {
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

    /**
     * 打开相册
     */
    private void openPhones() {
        // The intent is created with the capture action, but setAction replaces it, so it goes out
        // as a GET_CONTENT request for any image type.
        Intent intentFromGallery = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentFromGallery.setType("image/*"); // 设置文件类型
        intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
        // The result is handled under request code 0 in onActivityResult.
        startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
    }

    /**
     * 打开相机
     */
    private void openCamera() {
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an output URI the camera returns only a small bitmap in the "data" extra, which
        // onActivityResult reads.
        startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than cancelled is handled, including custom result codes.
        if (resultCode != RESULT_CANCELED) { //跳转页面RESULT_CANCELED为0
            switch (requestCode) {
                case IMAGE_REQUEST_CODE:
                    //此处的用于判断接收的Activity是不是你想要的那个
                    Uri uri = data.getData();
                    // A gallery result whose URI has a blank authority is skipped and nothing is
                    // added.
                    String authority = uri.getAuthority();

                    if (StringUtils.isNotBlank(authority)) {
                        //查询选择图片
                        Cursor cursor = getContentResolver().query(
                                data.getData(),
                                new String[]{MediaStore.Images.Media.DATA}, // 选择返回图片地址字段
                                null, null, null);
                        if (cursor != null) {
                            // The DATA column path becomes both the map key and the file uploaded
                            // later. No row, no DATA column, no path or no decodable picture adds nothing.
                            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            String pathImage = cursor.moveToFirst() && column >= 0 ? cursor.getString(column) : null;
                            // The cursor is closed before decoding, so it is released even when
                            // decoding yields no picture.
                            cursor.close();
                            Bitmap addbmp = TileBitmap.decode(pathImage);
                            if (addbmp != null) photos.put(pathImage, addbmp);
                        }
                    }
                    break;
                case CAMERA_REQUEST_CODE:
                    //拍照
                    if (!HaveSdCard.hasSdcard()) {
                        Toast.makeText(getApplicationContext(), "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
                    } else {
                        // Ten digits of month, day, hour, minute and second; two shots in the same
                        // second map to the same key, and the later bitmap replaces the earlier
                        // one in its existing slot.
                        SimpleDateFormat df = new SimpleDateFormat("MMddHHmmss");
                        final String pathImage = IMAGE_PATH + df.format(new Date())+".jpeg";
                        final Bitmap addbmp = (Bitmap) data.getExtras().get("data");
                        // The picture is put in the map before its file is written; saveFile takes
                        // it out again if writing fails.
                        photos.put(pathImage, addbmp);
                        new Thread(){
                            @Override
                            public void run() {
                                super.run();
                                saveFile(addbmp, pathImage);
                            }
                        }.run();
                    }
                    break;
            }
        }
    }


    /**
     * 保存图片到相册
     *
     * @param bm
     * @param fileName
     */
    protected void saveFile(Bitmap bm, String fileName) {
        // Writes at JPEG quality 100. On an error the photos entry for that path is taken out
        // again, so no photo without its file is kept.
        try {
            final File dirFile = new File(fileName);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dirFile));
            try {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);//100是压缩比 表示不压缩

                // Flushing pushes the buffered bytes to the file before closing; the finally block
                // closes the stream even when compress throws.
                bos.flush();
            } finally {
                bos.close();
            }
        } catch (Exception error) {
            error.printStackTrace();
            photos.remove(fileName);
        }
    }

    /**
     * 保存数据
     *
     * @throws Exception
     */
    private void saveDataAsy() throws Exception {
        // Without a network only a toast is shown and nothing is sent.
        if (NetWorkTools.isNetAvailable(activity)) {
            RequestParams params = new RequestParams();
            // The user id is read from the cached login data.
            params.put("userId", Cache.userinfo.getUserId());
            params.put("fundName",fundNameStr);
            params.put("fundLimit", fundLimitStr);
            params.put("fundField", fundFieldStr);
            params.put("fundDesc",fundDescStr);
            params.put("fundAddr",fundAddrStr);
            params.put("contactTele",contactTeleStr);
            params.put("resourceRequire",resourceRequireStr);
            params.put("resourceShare",resourceShareStr);
            // One slot fewer than the map size, because the "ADD" entry has no file: "ADD" plus
            // three pictures gives size 4 and an array of 3.
            File[] files = new File[photos.size()-1];
            int i = 0;
            // Keys are walked in insertion order, so files keep the order in which the pictures
            // were added, with the placeholder skipped.
            for (String key : photos.keySet()) {
                if(!key.equals("ADD")){
                    File file = new File(key);
                    files[i] = file;
                    i++;
                }
            }
            SimpleDateFormat df = new SimpleDateFormat("yyyymmddhhmmss");
            String fileName = df.format(new Date())+".jpeg";
            // All files go under the single "photos" key, with JPEG content type and this
            // generated name.
            params.put("photos", files,"image/jpeg",fileName);

            HttpUtil.post("/fund/save", params, new AsyncHttpResponseHandler() {
                // The progress dialog is created when this handler is constructed, before post
                // sends the request, and both callbacks dismiss it.
                ProgressDialog progressDialog = ProgressDialog.show(activity, "", "资金发布中，请稍后...");
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                        // A success value of "0" means saved; result code 100 tells ZjListActivity
                        // to reload its list from the first page.
                        if (resInfo.getSuccess().equals("0")) {
                            intent = new Intent();
                            intent.setClass(activity, ZjListActivity.class);
                            setResult(100,intent);
                            finish();
                        } else {
                            // Any other success value shows the server's message and keeps the
                            // form open for another try.
                            Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // A transport or HTTP failure keeps the form and its pictures so the user can
                    // publish again.
                    Toast.makeText(activity, "好资金发布失败，请重试", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }
            });
        }else{
            Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
        }
    }
}
