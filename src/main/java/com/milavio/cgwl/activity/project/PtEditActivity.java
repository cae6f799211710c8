/*
 * Lets the user fill in thirteen text fields about a company platform, attach up to six photos,
 * and post it all to the server. One TextWatcher copies every field into a matching String after
 * each edit, and enables the publish button only when all thirteen pass StringUtils.isNotBlank.
 * Photos live in an insertion-ordered map keyed by file path, with a placeholder "ADD" entry put
 * first in onCreate. onActivityResult adds camera or gallery pictures to that map, and onResume
 * redraws the thumbnail strip from it. saveDataAsy sends the Strings and one File per
 * non-placeholder key, and on a "0" success code hands result 100 back to its caller and finishes.
 */
package com.milavio.cgwl.activity.project;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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

/**
 * <p/>
 * 平台编辑
 */
public class PtEditActivity extends BaseActivity {

    /**
     * action bar views
     */
    private LinearLayout navBack;
    private TextView title;
    /**
     * Publish button; it starts disabled with the nav_fabu_a image, and mTextWatcher switches it
     * to nav_fabu_b and enables it once every field has text.
     */
    private LinearLayout navSave;

    /**
     * views
     */
    private EditText companyNameET;
    private EditText tradeMarkET;
    private EditText companyAddrET;
    private EditText contactTeleET;
    private EditText companyBackET;
    private EditText companyCultureET;
    private EditText companyDescET;
    private EditText companyProjectsET;
    private EditText companyAdvantageET;
    private EditText companyQualityET;
    private EditText servTargetET;
    private EditText resourceRequireET;
    private EditText resourceShareET;
    /**
     * variables
     */
    private String companyName = "";
    private String tradeMark = "";
    private String companyAddr = "";
    private String contactTele = "";
    private String companyBack = "";
    private String companyCulture = "";
    private String companyDesc = "";
    private String companyProjects = "";
    private String companyAdvantage = "";
    private String companyQuality = "";
    private String servTarget = "";
    private String resourceRequire = "";
    private String resourceShare = "";

    private LinearLayout photosView;
    private Dialog imagePicker;
    /**
     * Keys are file paths and values the bitmaps shown as thumbnails; the LinkedHashMap keeps
     * insertion order, so "ADD", put first in onCreate, stays at index 0 and gets tag 0 in
     * saveImageInView.
     */
    private Map<String, Bitmap> photos = new LinkedHashMap<String, Bitmap>();

    /**
     * Directory for camera shots, built once per instance from the external storage root; saveFile
     * writes into it without creating it.
     */
    private String IMAGE_PATH = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";

    // 使用照相机拍照获取图片
    private static final int CAMERA_REQUEST_CODE = 1;
    // 使用相册中的图片
    private static final int IMAGE_REQUEST_CODE = 0;
    private static final int RESULT_REQUEST_CODE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.pro_pt_edit);

            // 初始化按钮
            navBack = (LinearLayout) findViewById(R.id.nav_back);
            navBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.finish();
                }
            });
            title = (TextView) findViewById(R.id.nav_title);
            title.setText("发布平台");

            navSave = (LinearLayout) findViewById(R.id.nav_save);
            navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_a);
            // Disabled until every field has text; mTextWatcher decides the state from then on.
            navSave.setEnabled(false);
            navSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Exceptions thrown synchronously while building or sending the request
                        // end here with the failure toast; replies from the server are handled by
                        // the response handler inside saveDataAsy.
                        saveDataAsy();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "平台发布失败，请重试", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // 获取View对象
            // 初始化editText
            companyNameET = (EditText) findViewById(R.id.pro_pt_company_name);
            tradeMarkET = (EditText) findViewById(R.id.pro_pt_trade_mark);
            companyAddrET = (EditText) findViewById(R.id.pro_pt_company_addr);
            contactTeleET = (EditText) findViewById(R.id.pro_pt_contract_tel);
            companyBackET = (EditText) findViewById(R.id.pro_pt_company_back);
            companyCultureET = (EditText) findViewById(R.id.pro_pt_company_culture);
            companyDescET = (EditText) findViewById(R.id.pro_pt_company_desc);
            companyProjectsET = (EditText) findViewById(R.id.pro_pt_projects);
            companyAdvantageET = (EditText) findViewById(R.id.pro_pt_company_advantage);
            companyQualityET = (EditText) findViewById(R.id.pro_pt_company_quality);
            servTargetET = (EditText) findViewById(R.id.pro_pt_server_target);
            resourceRequireET = (EditText) findViewById(R.id.pro_pt_res_requ);
            resourceShareET = (EditText) findViewById(R.id.pro_pt_res_share);

            // 添加 TextChangedListener
            companyNameET.addTextChangedListener(mTextWatcher);
            tradeMarkET.addTextChangedListener(mTextWatcher);
            companyAddrET.addTextChangedListener(mTextWatcher);
            contactTeleET.addTextChangedListener(mTextWatcher);
            companyBackET.addTextChangedListener(mTextWatcher);
            companyCultureET.addTextChangedListener(mTextWatcher);
            companyDescET.addTextChangedListener(mTextWatcher);
            companyProjectsET.addTextChangedListener(mTextWatcher);
            companyAdvantageET.addTextChangedListener(mTextWatcher);
            companyQualityET.addTextChangedListener(mTextWatcher);
            servTargetET.addTextChangedListener(mTextWatcher);
            resourceRequireET.addTextChangedListener(mTextWatcher);
            resourceShareET.addTextChangedListener(mTextWatcher);

            // 初始化多张图片
            photosView = (LinearLayout) findViewById(R.id.photos);
            // Placeholder that becomes the add-photo button; it goes in before any photo so it
            // stays first, which the tag-0 click check and the photos.size() - 1 array in
            // saveDataAsy both rely on.
            photos.put("ADD", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Rebuilds the thumbnail strip after returning from the camera or gallery, because
            // onActivityResult, which runs before onResume, only changes the map; on first start
            // it draws just the add button.
            saveImageInView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every field is re-read, not only the edited one, so the Strings and the button state
            // match the current text of all views.
            companyName = companyNameET.getText().toString();
            tradeMark = tradeMarkET.getText().toString();
            companyAddr = companyAddrET.getText().toString();
            contactTele = contactTeleET.getText().toString();
            companyBack = companyBackET.getText().toString();
            companyCulture = companyCultureET.getText().toString();
            companyDesc = companyDescET.getText().toString();
            companyProjects = companyProjectsET.getText().toString();
            companyAdvantage = companyAdvantageET.getText().toString();
            companyQuality = companyQualityET.getText().toString();
            servTarget = servTargetET.getText().toString();
            resourceRequire = resourceRequireET.getText().toString();
            resourceShare = resourceShareET.getText().toString();

            // 判断非空
            if (StringUtils.isNotBlank(companyName)
                    && StringUtils.isNotBlank(tradeMark)
                    && StringUtils.isNotBlank(companyAddr)
                    && StringUtils.isNotBlank(contactTele)
                    && StringUtils.isNotBlank(companyBack)
                    && StringUtils.isNotBlank(companyCulture)
                    && StringUtils.isNotBlank(companyDesc)
                    && StringUtils.isNotBlank(companyProjects)
                    && StringUtils.isNotBlank(companyAdvantage)
                    && StringUtils.isNotBlank(companyQuality)
                    && StringUtils.isNotBlank(servTarget)
                    && StringUtils.isNotBlank(resourceRequire)
                    && StringUtils.isNotBlank(resourceShare)) {

                // Reached only when all thirteen pass; e.g. with twelve fields filled and
                // servTarget empty the else branch greys out the button, and typing one character
                // into servTarget then enables it.
                navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_b);
                navSave.setEnabled(true);
            } else {
                navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_a);
                navSave.setEnabled(false);
            }
        }
    };


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void saveImageInView() throws Exception {
        // Views are rebuilt from scratch each time, so tags equal the current iteration position:
        // 0 for "ADD", then 1, 2, and so on for photos in the order they were added.
        photosView.removeAllViews();
        int i = 0;
        for (String s : photos.keySet()) {
            ImageView iv = new ImageView(activity);
            // 设置tag为图片编号
            iv.setTag(i);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(130, 130);

            // 判断是否为添加按钮
            if (s.equals("ADD")) {
                iv.setBackgroundResource(R.mipmap.pro_add_photo);
            } else {
                Bitmap bitmap = photos.get(s);

                // 将bitmap压缩为JPEG
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);

                iv.setBackground(new BitmapDrawable(bitmap));
            }

            lp.setMargins(5, 0, 5, 0);
            iv.setLayoutParams(lp);
            // 设置图标单击事件
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (Integer) v.getTag();
                    // Only the "ADD" view reacts to clicks; photo thumbnails have no action.
                    if (tag == 0) {
                        // The map includes "ADD", so size 7 means six photos: with six added the
                        // toast shows, with five (size 6) the picker opens.
                        if (photos.size() > 6) {
                            Toast.makeText(activity, "图片数6张已满", Toast.LENGTH_SHORT).show();
                        } else {
                            showImagePicker();
                        }
                    }
                }
            });
            photosView.addView(iv);
            i = i + 1;
        }
    }

    private void showImagePicker() {
        // A new dialog is inflated on every tap and stored in imagePicker, which pickerItemClick
        // later cancels.
        View view = getLayoutInflater().inflate(R.layout.view_choose_photo,
                null);
        imagePicker = new Dialog(this, R.style.transparentFrameWindowStyle);
        imagePicker.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Window window = imagePicker.getWindow();
        // 设置显示动画
        window.setWindowAnimations(R.style.main_menu_animstyle);

        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = getWindowManager().getDefaultDisplay().getHeight();

        // 以下这两句是为了保证按钮可以水平满屏
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 设置显示位置
        imagePicker.onWindowAttributesChanged(wl);
        // 设置点击外围消失
        imagePicker.setCanceledOnTouchOutside(true);
        imagePicker.show();
    }

    /**
     * Handles the picker dialog's buttons by view id; it needs imagePicker set by showImagePicker,
     * and the camera or gallery activity is started before the dialog is cancelled.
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

    private void openPhones() {
        // setAction replaces the capture action passed to the constructor, so the intent sent is
        // ACTION_GET_CONTENT for any image type, answered in onActivityResult under
        // IMAGE_REQUEST_CODE.
        Intent intentFromGallery = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 设置文件类型
        intentFromGallery.setType("image/*");
        intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
    }

    private void openCamera() {
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera hands back its picture as a bitmap in the "data" extra, which
        // onActivityResult stores; no output file is given here.
        startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than cancel is processed; both branches read from the returned data
        // intent.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                // Gallery result: the Uri is resolved to a file path only when it has an
                // authority; a Uri without one is ignored.
                case IMAGE_REQUEST_CODE:
                    // 从相册返回的数据
                    Uri uri = data.getData();
                    // 从uri中取出图片的真实路径
                    if (StringUtils.isNotBlank(uri.getAuthority())) {
                        // 得到图片地址
                        ContentResolver cr = this.getContentResolver();
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor cursor = cr.query(uri, proj, null, null, null);
                        if (cursor != null) {
                            // Only the first row is read. No row, no DATA column, no path or no
                            // decodable picture adds nothing.
                            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            String pathImage = cursor.moveToFirst() && column >= 0 ? cursor.getString(column) : null;
                            cursor.close();
                            Bitmap addbmp = TileBitmap.decode(pathImage);
                            // The file path is the key, so picking the same picture twice replaces
                            // its entry instead of adding a second one.
                            if (addbmp != null) photos.put(pathImage, addbmp);
                        }
                    }

                    break;
                case CAMERA_REQUEST_CODE:
                    // 从摄像机获取的数据
                    if (HaveSdCard.hasSdcard()) {
                        // Names use month, day, hour, minute and second, ten digits, so two shots
                        // within one second share a path and the second replaces the first in
                        // photos.
                        SimpleDateFormat df = new SimpleDateFormat("MMddHHmmss");
                        // 图像文件名
                        final String pathImage = IMAGE_PATH + df.format(new Date()) + ".jpeg";

                        // The bitmap is put into photos before it is written, so the key exists
                        // while the file is saved; saveFile removes the key again if writing
                        // fails.
                        final Bitmap addbmp = (Bitmap) data.getExtras().get("data");
                        photos.put(pathImage, addbmp);
                        // run() is called instead of start(), so saveFile executes on the current
                        // thread and finishes, or removes the key, before onActivityResult
                        // returns.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                saveFile(addbmp, pathImage);
                            }
                        }.run();

                    } else {
                        // Without a card the shot is dropped and photos is left unchanged.
                        Toast.makeText(getApplicationContext(),
                                "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes bm as a JPEG at quality 100. On an exception the path is taken out of photos again,
     * so photos holds no path whose file was never written.
     */
    protected void saveFile(Bitmap bm, String fileName) {
        try {
            File dirFile = new File(fileName);

            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dirFile));
            // The inner finally closes the stream even when compress or flush throws; the outer
            // catch then takes the path out of photos.
            try {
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
     * 保存数据
     *
     * @throws Exception
     */
    private void saveDataAsy() throws Exception {
        // 获取网络是否可用
        if (!NetWorkTools.isNetAvailable(activity)) {
            // When offline only this toast is shown and nothing is sent; the button stays enabled.
            Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
        } else {

            // Cache.userinfo must already be set; its user id is sent along with the thirteen
            // fields.
            RequestParams params = new RequestParams();
            // 放入数据
            params.put("userId", Cache.userinfo.getUserId());
            params.put("companyName", companyName);
            params.put("tradeMark", tradeMark);
            params.put("companyAddr", companyAddr);
            params.put("contactTele", contactTele);
            params.put("companyBack", companyBack);
            params.put("companyCulture", companyCulture);
            params.put("companyDesc", companyDesc);
            params.put("companyProjects", companyProjects);
            params.put("companyAdvantage", companyAdvantage);
            params.put("companyQuality", companyQuality);
            params.put("servTarget", servTarget);
            params.put("resourceRequire", resourceRequire);
            params.put("resourceShare", resourceShare);

            // One slot per photo: the map size minus the single "ADD" entry, e.g. a map of size 4
            // gives an array of three Files filled in map order.
            File[] files = new File[photos.size() - 1];
            int i = 0;

            for (String s : photos.keySet()) {
                if (!s.equals("ADD")) {
                    File file = new File(s);
                    files[i] = file;
                    i = i + 1;
                }
            }

            // One generated name is passed with the whole array of files.
            SimpleDateFormat df = new SimpleDateFormat("yyyymmddhhmmss");
            String fileName = df.format(new Date()) + ".jpeg";

            params.put("photos", files, "image/jpeg", fileName);

            HttpUtil.post("/platform/save", params, new AsyncHttpResponseHandler() {

                // This field initializer runs when the handler is created, before HttpUtil.post is
                // called, so the progress dialog shows for the whole request; both callbacks
                // dismiss it.
                ProgressDialog progressDialog = ProgressDialog.show(activity, "", "平台发布中，请稍后...");

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));

                        // Code "0" means success: result 100 with an intent is handed back before
                        // finish, and PtListActivity's onActivityResult refreshes its list on it.
                        // Any other code shows the server's message and keeps the form open.
                        if (resInfo.getSuccess().equals("0")) {
                            intent = new Intent();
                            intent.setClass(activity, PtListActivity.class);
                            setResult(100, intent);
                            finish();
                        } else {
                            Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        // A parse failure is only printed; the finally still dismisses the dialog
                        // and the form stays open.
                        e.printStackTrace();
                    } finally {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    Toast.makeText(activity, "平台发布失败，请重试", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }
            });
        }
    }
}
