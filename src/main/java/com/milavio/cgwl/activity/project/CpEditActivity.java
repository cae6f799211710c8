/*
 * Collects a product listing of nine text fields and up to six photos, and posts it to the server
 * as one multipart request. A single TextWatcher serves all nine fields. It copies their text into
 * string fields and enables the save button only when none of them is blank; the save handler then
 * reads those copies, not the views. Photos are held in an insertion-ordered map whose first key
 * is the "ADD" placeholder and whose other keys are file paths. onActivityResult adds photos from
 * the gallery or camera, and onResume redraws the strip from the map. When the reply has success
 * "0", the activity returns result code 100 and finishes.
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

public class CpEditActivity extends BaseActivity {

    private TextView title;
    private LinearLayout navBack, navSave;
    private EditText productNameET, entNameET, sellAreaET, contactTeleET, productDescET, productSpecET,
            customGroupET, productResRequET, productResShareET;
    /**
     * These mirror the EditTexts. Only mTextWatcher refreshes them, so they hold the text as of
     * the last edit and start empty.
     */
    private String productName = "", entName = "", sellArea = "", contactTele = "", productDesc = "",
            productSpec = "", customGroup = "", resourceRequire = "", resourceShare = "";
    private LinearLayout photosView;
    private Dialog imagePicker;
    /**
     * Order matters here. The "ADD" key put in onCreate stays first, so its tile gets tag 0 in
     * saveImageInView and the upload skips it. Every other key is an image file path mapped to its
     * bitmap.
     */
    private Map<String, Bitmap> photos = new LinkedHashMap<String, Bitmap>();
    /**
     * Camera shots are written here with the file name appended directly, which is why the
     * trailing slash is needed.
     */
    private String IMAGE_PATH = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
    /**
     * These request codes tell gallery and camera results apart in onActivityResult.
     */
    private final static int IMAGE_REQUEST_CODE = 0;
    private final static int CAMERA_REQUEST_CODE = 1;
    private final static int RESULT_REQUEST_CODE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            setContentView(R.layout.pro_cp_edit);

            navBack = (LinearLayout) findViewById(R.id.nav_back);
            navBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });

            title = (TextView) findViewById(R.id.nav_title);
            title.setText("发布好产品");

            navSave = (LinearLayout) findViewById(R.id.nav_save);
            navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_a);
            // The button stays disabled until mTextWatcher sees all nine fields filled. The
            // nav_fabu_a image marks the disabled state and nav_fabu_b the enabled one.
            navSave.setEnabled(false);
            navSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Any exception thrown while building the request is caught here and
                        // reported with a toast.
                        saveDataAsy();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "产品发布失败，请重试", Toast.LENGTH_LONG).show();
                    }
                }
            });

            productNameET = (EditText) findViewById(R.id.pro_cp_name);
            entNameET = (EditText) findViewById(R.id.pro_cp_ent_name);
            sellAreaET = (EditText) findViewById(R.id.pro_cp_sell_area);
            contactTeleET = (EditText) findViewById(R.id.pro_cp_contract_tel);
            productDescET = (EditText) findViewById(R.id.pro_cp_desc);
            productSpecET = (EditText) findViewById(R.id.pro_cp_spec);
            customGroupET = (EditText) findViewById(R.id.pro_cp_custom_group);
            productResRequET = (EditText) findViewById(R.id.pro_cp_res_qequ);
            productResShareET = (EditText) findViewById(R.id.pro_cp_res_share);

            // One watcher serves all nine fields, so any edit re-reads every field, not just the
            // changed one.
            productNameET.addTextChangedListener(mTextWatcher);
            entNameET.addTextChangedListener(mTextWatcher);
            sellAreaET.addTextChangedListener(mTextWatcher);
            contactTeleET.addTextChangedListener(mTextWatcher);
            productDescET.addTextChangedListener(mTextWatcher);
            productSpecET.addTextChangedListener(mTextWatcher);
            customGroupET.addTextChangedListener(mTextWatcher);
            productResRequET.addTextChangedListener(mTextWatcher);
            productResShareET.addTextChangedListener(mTextWatcher);

            photosView = (LinearLayout) findViewById(R.id.photos);
            // This must be the first key put into the map so that the add tile is drawn first and
            // gets tag 0.
            photos.put("ADD", null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // When returning from the camera or gallery, this runs after onActivityResult, so
            // photos added there appear in the rebuilt strip.
            saveImageInView();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * View.setBackground, used below, was added in API 16, which this annotation declares.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void saveImageInView() throws Exception {
        // The strip is rebuilt from scratch each time. The view index i becomes the tile's tag, so
        // index 0 is always the "ADD" placeholder.
        photosView.removeAllViews();
        int i = 0;
        for (String key : photos.keySet()) {
            ImageView iv = new ImageView(activity);
            iv.setTag(i);
            // Each tile is 130 by 130 pixels, with 5 pixel margins on both sides.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(130, 130);
            if (key.equals("ADD")) {
                iv.setBackgroundResource(R.mipmap.pro_add_photo);
            } else {
                Bitmap bitmap = photos.get(key);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                iv.setBackground(new BitmapDrawable(bitmap));

            }
            lp.setMargins(5, 0, 5, 0);
            iv.setLayoutParams(lp);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (int) v.getTag();
                    // Only the add tile reacts to taps; photo tiles do nothing.
                    if (tag == 0) {
                        // The count includes the "ADD" entry, so a size of 7 means six photos.
                        // With five photos (size 6) the picker still opens; with six, the full
                        // message is shown instead.
                        if (photos.size() > 6) {
                            Toast.makeText(activity, "图片数6张已满", Toast.LENGTH_SHORT).show();
                        } else {
                            showImagePicker();
                        }
                    }
                }
            });
            photosView.addView(iv);
            i++;
        }
    }

    private void showImagePicker() {
        View view = getLayoutInflater().inflate(R.layout.view_choose_photo, null);
        // A new Dialog is created on each call and stored in imagePicker, which pickerItemClick
        // later cancels.
        imagePicker = new Dialog(this, R.style.transparentFrameWindowStyle);
        imagePicker.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = imagePicker.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        imagePicker.onWindowAttributesChanged(wl);
        imagePicker.setCanceledOnTouchOutside(true);
        imagePicker.show();
    }

    /**
     * Routes clicks from the picker dialog's buttons. imagePicker must already be set by
     * showImagePicker. The dialog is cancelled after the chosen intent is started, and unknown ids
     * are ignored.
     */
    public void pickerItemClick(View view) throws Exception {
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
     * 打开手机选择照片
     */
    private void openPhones() {
        // The action passed to the constructor is replaced by setAction below, so the launched
        // intent is ACTION_GET_CONTENT for any image type. Its result comes back under
        // IMAGE_REQUEST_CODE.
        Intent intentFromGallery = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentFromGallery.setType("image/*"); // 设置文件类型
        intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
    }

    /**
     * 打开手机调用相机拍照
     */
    private void openCamera() {
        // No output Uri is given, so the camera returns only a small bitmap in the "data" extra.
        // onActivityResult stores that bitmap and writes it to a file itself.
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);

    }

    /**
     * 处理回调图片
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or shot returns before data is read.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case IMAGE_REQUEST_CODE:
                /*
                 * 从相册返回的数据
                 */
                Uri uri = data.getData();
                // A Uri without an authority is skipped. Otherwise the content resolver is asked
                // for the DATA column, because the photo map and the upload work with file paths,
                // not Uris.
                String authority = uri.getAuthority();
                if (StringUtils.isNotBlank(authority)) {
                    Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    if (cursor != null) {
                        // Only the first row is read; the cursor is closed only when one was
                        // returned. No row, no DATA column, no path or no decodable picture adds nothing.
                        int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        String pathImage = cursor.moveToFirst() && column >= 0 ? cursor.getString(column) : null;
                        cursor.close();
                        Bitmap addbmp = TileBitmap.decode(pathImage);
                        if (addbmp != null) photos.put(pathImage, addbmp);
                    }
                }
                break;
            case CAMERA_REQUEST_CODE:
                /*
                 * 从拍照返回的数据
                 */
                if (HaveSdCard.hasSdcard()) {
                    // Month, day and 24-hour time to the second: 21 May at 14:05:09 gives
                    // "0521140509.jpeg".
                    SimpleDateFormat df = new SimpleDateFormat("MMddHHmmss");
                    // Two shots taken within the same second produce the same key. The second
                    // replaces the first bitmap and keeps the first one's position in the map.
                    final String pathImage = IMAGE_PATH + df.format(new Date()) + ".jpeg";
                    final Bitmap addbmp = (Bitmap) data.getExtras().get("data");
                    // Added before the file exists, and taken out again by saveFile if it cannot be
                    // written; the upload later opens this path as a File.
                    photos.put(pathImage, addbmp);
                    // Calling run() rather than start() executes on the current thread, so the
                    // file is written, or the entry dropped, before onActivityResult returns.
                    new Thread() {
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
        }
    }

    /**
     * Writes the bitmap as a full-quality JPEG to the given path. On an error the map entry is
     * taken out again, so no photo is kept whose file was not written.
     */
    protected void saveFile(Bitmap bm, String fileName) {
        try {
            File dirFile = new File(fileName);
            // The inner finally closes the stream even when compress or flush throws. An exception
            // from opening the file goes straight to the catch.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dirFile));
            try {
                // Quality 100 is the highest JPEG setting. compress writes into the buffered
                // stream, and flush pushes it to the file.
                bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
            } finally {
                bos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            photos.remove(fileName);
        }
    }

    /**
     * This watcher is created when the activity is constructed, before onCreate. Its callback uses
     * the EditText fields, which are only set once onCreate has found them and registered the
     * watcher.
     */
    TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // All nine fields are re-read on each edit, so the copies never lag behind any view.
            productName = productNameET.getText().toString();
            entName = entNameET.getText().toString();
            sellArea = sellAreaET.getText().toString();
            contactTele = contactTeleET.getText().toString();
            productDesc = productDescET.getText().toString();
            productSpec = productSpecET.getText().toString();
            customGroup = customGroupET.getText().toString();
            resourceRequire = productResRequET.getText().toString();
            resourceShare = productResShareET.getText().toString();
            // The save button is enabled only when all nine values pass isNotBlank. Otherwise it
            // is disabled again, so clearing a field after filling it turns saving off.
            if (StringUtils.isNotBlank(productName) && StringUtils.isNotBlank(entName) && StringUtils.isNotBlank(sellArea)
                    && StringUtils.isNotBlank(contactTele) && StringUtils.isNotBlank(productDesc) && StringUtils.isNotBlank(productSpec)
                    && StringUtils.isNotBlank(customGroup) && StringUtils.isNotBlank(resourceRequire) && StringUtils.isNotBlank(resourceShare)) {
                navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_b);
                navSave.setEnabled(true);
            } else {
                navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_a);
                navSave.setEnabled(false);
            }
        }
    };

    private void saveDataAsy() throws Exception {
        // Without a network, nothing is sent and the form stays as it is.
        if (!NetWorkTools.isNetAvailable(activity)) {
            Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
        } else {

            RequestParams params = new RequestParams();
            // Cache.userinfo must be set by the time of saving; its user id is sent along with the
            // nine text values.
            params.put("userId", Cache.userinfo.getUserId());
            params.put("productName", productName);
            params.put("entName", entName);
            params.put("sellArea", sellArea);
            params.put("contactTele", contactTele);
            params.put("productDesc", productDesc);
            params.put("productSpec", productSpec);
            params.put("customGroup", customGroup);
            params.put("resourceRequire", resourceRequire);
            params.put("resourceShare", resourceShare);

            // The array has one slot fewer than the map because the "ADD" entry has no file. For
            // example, the placeholder plus two photos gives a map size of 3 and an array of 2.
            File files[] = new File[photos.size() - 1];

            int i = 0;
            // The files are filled in map order, which is the order in which the photos were
            // added.
            for (String key : photos.keySet()) {
                if (!key.equals("ADD")) {
                    File file = new File(key);
                    files[i] = file;
                    i++;
                }
            }

            SimpleDateFormat df = new SimpleDateFormat("yyyymmddhhmmss");
            String fileName = df.format(new Date()) + ".jpeg";
            // All photo files go under the one "photos" key, with the JPEG content type and the
            // single name built above.
            params.put("photos", files, "image/jpeg", fileName);

            HttpUtil.post("/product/save", params, new AsyncHttpResponseHandler() {
                // The dialog is shown as soon as the handler is created, which happens when post
                // is called. onSuccess and onFailure both dismiss it.
                ProgressDialog progressDialog = ProgressDialog.show(activity, "", "项目发布中，请稍后...");

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                        // A success value of "0" means the product was saved. Any other value
                        // shows the server's message and keeps the form open for another try.
                        if (resInfo.getSuccess().equals("0")) {
                            intent = new Intent();
                            intent.setClass(activity, CpListActivity.class);
                            // Result code 100 is not RESULT_CANCELED, so the list screen reloads
                            // when this screen finishes.
                            setResult(100, intent);
                            finish();
                        } else {
                            Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    Toast.makeText(activity, "产品发布失败，请重试", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }
            });
        }
    }
}
