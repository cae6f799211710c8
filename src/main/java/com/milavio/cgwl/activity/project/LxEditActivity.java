/*
 * Runs a form screen for publishing a leader profile: eleven fields, two of them filled by picking
 * from wheel dialogs, plus up to six photos taken with the camera or picked from the gallery. One
 * TextWatcher copies every field into the String fields after each edit and enables the publish
 * button only when all are filled. Photos live in an insertion-ordered map that starts with an
 * "ADD" placeholder and is redrawn as tiles on every resume. Publishing posts the strings and the
 * photo files as a multipart request to "/leader/save". On success, the screen returns result code
 * 100 and finishes.
 */
package com.milavio.cgwl.activity.project;

import android.annotation.TargetApi;
import android.app.Activity;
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
import com.milavio.cgwl.views.wheel.WheelView;
import com.milavio.cgwl.views.wheel.adapter.ArrayWheelAdapter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;

public class LxEditActivity extends BaseActivity {

    /**
     * Snapshot of the form, refreshed from the views by mTextWatcher after every edit; saveDataAsy
     * sends these values, not the views' current text.
     */
    private String leaderName;
    private String leaderAge;
    private String leaderEdu;
    private String workUnit;
    private String contactTele;
    private String tradeBelong;
    private String leaderExp;
    private String idol;
    private String intrests;
    private String resourceRequire;
    private String resourceShare;

    private EditText leaderNameET;
    private EditText leaderAgeET;
    /**
     * These two are TextViews rather than EditTexts because they are only set through the wheel
     * dialogs; the watcher treats them as unset while they read "请选择".
     */
    private TextView leaderEduTV;
    private EditText workUnitET;
    private EditText contactTeleET;
    private TextView tradeBelongTV;
    private EditText leaderExpET;
    private EditText idolET;
    private EditText intrestsET;
    private EditText resourceRequireET;
    private EditText resourceShareET;
    private LinearLayout photosView;

    private LinearLayout navBack;
    private TextView title;
    private LinearLayout navSave;

    private Dialog eduDialog;
    private WheelView eduWheel;

    /**
     * on_click indexes this array with the wheel's current item, so the order here decides which
     * string is sent for each wheel position.
     */
    protected String[] eduDatas = new String[]{"博士", "硕士", "本科", "成人高等教育", "网络大学"};

    private Dialog tradeBelongDialog;
    private WheelView tradeBelongWheel;

    /**
     * Indexed the same way by tradeBelongWheel's current item in on_click.
     */
    protected String[] tradeBelongDatas = new String[]{"结构组织", "信息产业", "专业服务", "机械机电", "服装纺织", "农林牧渔", "医药卫生", "建筑建材", "冶金产矿", "石油化工", "水利水电", "交通运输", "其他"};

    /**
     * Keys are file paths and values are the decoded bitmaps. The "ADD" entry with a null bitmap
     * is put first in onCreate, so it stays at position 0 and renders as the add tile; size()
     * therefore counts one more than the real photos.
     */
    private Map<String, Bitmap> photos = new LinkedHashMap<>();

    private Dialog imagePicker;

    /**
     * Camera shots are written under this directory with a timestamp name; the full path also
     * serves as the photo's key in photos.
     */
    private String IMAGE_PATH = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";

    private static final int IMAGE_REQUEST_CODE = 0;
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int RESULT_REQUEST_CODE = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.pro_lx_edit);

            navBack = (LinearLayout) findViewById(R.id.nav_back);
            navBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.finish();
                }
            });

            title = (TextView) findViewById(R.id.nav_title);
            title.setText("发布好领袖");

            navSave = (LinearLayout) findViewById(R.id.nav_save);
            // Publishing starts disabled with the nav_fabu_a icon; only mTextWatcher switches it
            // to nav_fabu_b and enables it.
            navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_a);
            navSave.setEnabled(false);
            navSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        saveDataAsy();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "好领袖发布失败，请重试", Toast.LENGTH_LONG).show();
                    }
                }
            });

            leaderNameET = (EditText) findViewById(R.id.pro_lx_leader_name);
            leaderAgeET = (EditText) findViewById(R.id.pro_lx_leader_age);
            leaderEduTV = (TextView) findViewById(R.id.pro_lx_leader_edu);
            workUnitET = (EditText) findViewById(R.id.pro_lx_work_unit);
            tradeBelongTV = (TextView) findViewById(R.id.pro_lx_trade_belong);
            contactTeleET = (EditText) findViewById(R.id.pro_lx_contract_tel);
            leaderExpET = (EditText) findViewById(R.id.pro_lx_work_exp);
            idolET = (EditText) findViewById(R.id.pro_lx_idol);
            intrestsET = (EditText) findViewById(R.id.pro_lx_intrests);
            resourceRequireET = (EditText) findViewById(R.id.pro_lx_resource_requ);
            resourceShareET = (EditText) findViewById(R.id.pro_lx_resource_share);

            // All eleven views share one watcher, and each callback rereads every field, so the
            // fields can be filled in any order.
            leaderNameET.addTextChangedListener(mTextWatcher);
            leaderAgeET.addTextChangedListener(mTextWatcher);
            leaderEduTV.addTextChangedListener(mTextWatcher);
            workUnitET.addTextChangedListener(mTextWatcher);
            tradeBelongTV.addTextChangedListener(mTextWatcher);
            contactTeleET.addTextChangedListener(mTextWatcher);

            leaderExpET.addTextChangedListener(mTextWatcher);
            idolET.addTextChangedListener(mTextWatcher);
            intrestsET.addTextChangedListener(mTextWatcher);
            resourceRequireET.addTextChangedListener(mTextWatcher);
            resourceShareET.addTextChangedListener(mTextWatcher);

            photosView = (LinearLayout) findViewById(R.id.photos);
            // Must be the first key put into photos, because saveImageInView treats tag 0 as the
            // add tile.
            photos.put("ADD", null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialized when the activity object is constructed, so it already exists when onCreate
     * attaches it to the views.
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
            // setText on the two wheel TextViews also fires this callback, so choosing from a
            // wheel re-checks the form just like typing does.
            leaderName = leaderNameET.getText().toString();
            leaderAge = leaderAgeET.getText().toString();
            leaderEdu = leaderEduTV.getText().toString();
            workUnit = workUnitET.getText().toString();
            tradeBelong = tradeBelongTV.getText().toString();
            contactTele = contactTeleET.getText().toString();
            leaderExp = leaderExpET.getText().toString();
            idol = idolET.getText().toString();
            intrests = intrestsET.getText().toString();
            resourceRequire = resourceRequireET.getText().toString();
            resourceShare = resourceShareET.getText().toString();

            // All nine typed fields must pass isNotBlank, and neither wheel field may still show
            // "请选择"; photos are not required. For example, with every field typed but education
            // still "请选择", the button stays disabled.
            if (StringUtils.isNotBlank(leaderName) && StringUtils.isNotBlank(leaderAge) && !"请选择".equals(leaderEdu) && StringUtils.isNotBlank(workUnit) && !"请选择".equals(tradeBelong) && StringUtils.isNotBlank(contactTele) && StringUtils.isNotBlank(leaderExp) && StringUtils.isNotBlank(idol) && StringUtils.isNotBlank(intrests) && StringUtils.isNotBlank(resourceRequire) && StringUtils.isNotBlank(resourceShare)) {
                navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_b);
                navSave.setEnabled(true);
            } else {
                navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_a);
                navSave.setEnabled(false);
            }
        }
    };

    /**
     * The cancel buttons only dismiss the dialog. The OK buttons copy the wheel's selected entry
     * into the matching TextView, then dismiss. The eduDialog and tradeBelongDialog fields are set
     * only by the show methods, so these buttons assume their dialog has been shown. The sex_* ids
     * belong to the trade wheel, whose layout is sex_wheel_dialog.
     */
    public void on_click(View v) {
        switch (v.getId()) {
            case R.id.edu_cancel_btn:
                eduDialog.dismiss();
                break;
            case R.id.edu_ok_btn:
                leaderEduTV.setText(eduDatas[eduWheel.getCurrentItem()]);
                eduDialog.dismiss();
                break;
            case R.id.sex_cancel_btn:
                tradeBelongDialog.dismiss();
                break;
            case R.id.sex_ok_btn:
                tradeBelongTV.setText(tradeBelongDatas[tradeBelongWheel.getCurrentItem()]);
                tradeBelongDialog.dismiss();
                break;
        }
    }

    /**
     * Each call inflates a new layout and replaces eduWheel and eduDialog, so on_click always
     * reads the most recently shown wheel.
     */
    private void showEduDialog() {
        View main = getLayoutInflater().inflate(R.layout.edu_wheel_dialog, null);

        eduWheel = (WheelView) main.findViewById(R.id.edu_wheel);
        eduWheel.setViewAdapter(new ArrayWheelAdapter<String>(activity, eduDatas));
        eduWheel.setVisibleItems(7);

        eduDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        eduDialog.setContentView(main, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window eduWindow = eduDialog.getWindow();
        eduWindow.setWindowAnimations(R.style.main_menu_animstyle);

        // x = 0, full width and y equal to the display height place the dialog as a full-width
        // sheet at the bottom of the screen; the same settings are repeated for the other two
        // dialogs.
        WindowManager.LayoutParams wl = eduWindow.getAttributes();
        wl.x = 0;
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        eduDialog.onWindowAttributesChanged(wl);
        eduDialog.setCanceledOnTouchOutside(true);
        eduDialog.show();
    }

    /**
     * Same bottom sheet as showEduDialog, built over the sex_wheel_dialog layout and filled with
     * tradeBelongDatas.
     */
    private void showTradeBelongDialog() {
        View main = getLayoutInflater().inflate(R.layout.sex_wheel_dialog, null);

        tradeBelongWheel = (WheelView) main.findViewById(R.id.sex_wheel);
        tradeBelongWheel.setViewAdapter(new ArrayWheelAdapter<String>(activity, tradeBelongDatas));
        tradeBelongWheel.setVisibleItems(7);

        tradeBelongDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        tradeBelongDialog.setContentView(main, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window tradeBelongWindow = tradeBelongDialog.getWindow();
        tradeBelongWindow.setWindowAnimations(R.style.main_menu_animstyle);

        WindowManager.LayoutParams wl = tradeBelongWindow.getAttributes();
        wl.x = 0;
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        tradeBelongDialog.onWindowAttributesChanged(wl);
        tradeBelongDialog.setCanceledOnTouchOutside(true);
        tradeBelongDialog.show();
    }

    @Override
    protected void onResume() {
        // onActivityResult runs before onResume when returning from the camera or gallery, so a
        // photo added there is shown by the redraw here.
        super.onResume();
        try {
            saveImageInView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every tile from scratch in the map's insertion order. Each tile's tag is its
     * position, and only tag 0, the "ADD" tile, reacts to clicks. Each tile is 130 by 130 pixels
     * with 5 pixels of margin on the left and right.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void saveImageInView() throws Exception {
        photosView.removeAllViews();
        int index = 0;
        for (String p : photos.keySet()) {
            ImageView im = new ImageView(activity);
            im.setTag(index);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(130, 130);
            if (p.equals("ADD")) {
                im.setBackgroundResource(R.mipmap.pro_add_photo);
            } else {
                Bitmap bitmap = photos.get(p);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                im.setBackground(new BitmapDrawable(bitmap));
            }
            lp.setMargins(5, 0, 5, 0);
            im.setLayoutParams(lp);
            im.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tag = (int) view.getTag();
                    if (tag == 0) {
                        // size() includes the "ADD" entry, so the limit is six real photos. With
                        // five photos, size is 6 and the picker opens. With six photos, size is 7
                        // and the toast is shown instead.
                        if (photos.size() > 6) {
                            Toast.makeText(activity, "图片数6张已满", Toast.LENGTH_SHORT).show();
                        } else {
                            showImagePicker();
                        }
                    }
                }
            });
            photosView.addView(im);
            index++;
        }
    }

    /**
     * Creates a new picker dialog on each call and keeps it in imagePicker so pickerItemClick can
     * cancel it after a choice.
     */
    private void showImagePicker() {
        View main = getLayoutInflater().inflate(R.layout.view_choose_photo, null);
        imagePicker = new Dialog(this, R.style.transparentFrameWindowStyle);
        imagePicker.setContentView(main, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
     * Handles the three buttons of the photo picker and the two rows that open the wheel dialogs.
     * The picker buttons cancel imagePicker, which exists only after showImagePicker has run.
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
            case R.id.leader_edu_tr:
                showEduDialog();
                break;
            case R.id.trade_belong_tr:
                showTradeBelongDialog();
                break;
        }
    }

    private void openPhones() {
        // The capture action given to the constructor is replaced by ACTION_GET_CONTENT below, so
        // this starts an image chooser whose result is a content Uri.
        Intent intentFromGallery = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentFromGallery.setType("image/*"); // 设置文件类型
        intentFromGallery
                .setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
    }

    private void openCamera() {
        // No output Uri is supplied, so the camera app returns only a small bitmap in the "data"
        // extra, which onActivityResult reads.
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled pick or shot returns here, before data is read.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case IMAGE_REQUEST_CODE:
                // The Uri is turned into a file path through the DATA column because the upload
                // reads each photo as a File from its key. Picking the same image again reuses
                // that key and keeps a single entry.
                Uri uri = data.getData();

                // A Uri with a blank authority is ignored and adds no photo.
                if (StringUtils.isNotBlank(uri.getAuthority())) {
                    ContentResolver resolver = getContentResolver();
                    Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                    if (cursor != null) {
                        // No row, no DATA column, no path or no decodable picture adds nothing.
                        int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        String pathImage = cursor.moveToFirst() && column >= 0 ? cursor.getString(column) : null;
                        cursor.close();
                        Bitmap addbmp = TileBitmap.decode(pathImage);
                        if (addbmp != null) photos.put(pathImage, addbmp);
                    }
                }
                break;
            case CAMERA_REQUEST_CODE:
                if (HaveSdCard.hasSdcard()) {
                    // The ten-digit month-to-second name means two shots in the same second share
                    // a path: the later one replaces both the map entry and the file.
                    SimpleDateFormat df = new SimpleDateFormat("MMddHHmmss");
                    final String pathImage = IMAGE_PATH + df.format(new Date())
                            + ".jpeg";
                    final Bitmap addbmp = (Bitmap) data.getExtras().get("data");
                    // The entry is added before the write, so saveFile can take it out again if
                    // the write fails.
                    photos.put(pathImage, addbmp);
                    // run() is called directly, so saveFile finishes on this thread before
                    // onActivityResult returns. The file therefore exists, or its entry is gone
                    // again, before the user can trigger an upload that reads it.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            saveFile(addbmp, pathImage);
                        }
                    }.run();

                } else {
                    Toast.makeText(getApplicationContext(), "未找到存储卡，无法存储照片！",
                            Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * 保存照片
     * A photo whose file could not be written is taken out of photos again.
     */

    protected void saveFile(Bitmap bm, String fileName) {
        // Writes the bitmap at JPEG quality 100. The inner finally closes the stream even if
        // compress or flush throws, and the outer catch then takes the photo out of photos.
        try {
            File dirFile = new File(fileName);
            BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(dirFile));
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

    private void saveDataAsy() throws Exception {
        // Without a network, only a toast is shown and nothing is sent.
        if (!NetWorkTools.isNetAvailable(activity)) {
            Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
        } else {
            RequestParams params = new RequestParams();
            params.put("userId", Cache.userinfo.getUserId());
            params.put("leaderName", leaderName);
            params.put("leaderAge", leaderAge);
            params.put("leaderEdu", leaderEdu);
            params.put("workUnit", workUnit);
            params.put("leaderExp", leaderExp);
            params.put("tradeBelong", tradeBelong);
            params.put("contactTele", contactTele);
            params.put("idol", idol);
            params.put("intrests", intrests);
            params.put("resourceRequire", resourceRequire);
            params.put("resourceShare", resourceShare);
            // One slot fewer than the map size leaves out the "ADD" entry, which the loop skips.
            // For example, "ADD" plus two photos gives size 3 and an array of 2 files. With no
            // photos, the array is empty.
            File[] files = new File[photos.size() - 1];
            int index = 0;
            for (String p : photos.keySet()) {
                if (p.equals("ADD")) {
                    continue;
                }
                File file = new File(p);
                files[index] = file;
                index = index + 1;
            }
            // A single timestamp name is passed for the whole photos array.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            String fileName = df.format(new Date()) + ".jpeg";
            params.put("photos", files, "image/jpeg", fileName);
            // The handler's field initializer shows the progress dialog as soon as the handler is
            // built, that is, when the request is sent. Both callbacks dismiss it.
            HttpUtil.post("/leader/save", params, new AsyncHttpResponseHandler() {
                ProgressDialog progressDialog = ProgressDialog.show(activity, "", "领袖发布中，请稍后...");

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                        // A success value of "0" returns result code 100 and closes the screen.
                        // Any other value shows the server's message and keeps the form open so it
                        // can be sent again. A parse error is only printed, and the finally still
                        // dismisses the progress dialog.
                        if (resInfo.getSuccess().equals("0")) {
                            intent = new Intent();
                            intent.setClass(activity, ZjListActivity.class);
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
                     Toast.makeText(activity, "好领袖发布失败，请重试", Toast.LENGTH_LONG).show();

                     progressDialog.dismiss();
                 }
             });
        }
    }
}
