/*
 * Collects a new project from twelve text fields and up to six photos, then posts them as a
 * multipart form to "/project/save". One shared TextWatcher copies every field into its matching
 * String on each edit, and it enables the publish button only when all twelve are non-blank. The
 * photos map keeps an "ADD" placeholder first, followed by one entry per picture keyed by its file
 * path. onActivityResult fills the map from the gallery or the camera, and onResume redraws the
 * photo strip from it. When the server returns a "0" success flag, the activity sets result code
 * 100 and finishes, and the list screen reloads on that code.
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

/**
 * 发布好项目
 */
public class XmEditActivity extends BaseActivity{
    private LinearLayout navBack;
    private LinearLayout navSave;
    private TextView title;
    private Dialog imagePicker;
    private EditText xmName;//项目名称
    private EditText xmUnit;//合作单位
    private EditText xmArea;//项目区域
    private EditText contractTel;//客户联系人和方式
    private EditText xmTrend;//发展动态
    private EditText xmStren;//项目优势和特色
    private EditText xmValue;//产品输出价值
    private EditText xmMode;//商业模式和规划
    private EditText xmSupport;//期望合作支持
    private EditText xmWitenss;//现有客户见证
    private EditText xmResRequ;//资源需求
    private EditText xmResShare;//已有资源共享

    /**
     * These are copies of the field texts, refreshed by mTextWatcher; saveDataAsy sends these
     * strings, not the EditText contents read at send time.
     */
    private String projectName="";
    private String projectUnit="";
    private String projectArea="";
    private String contactTele="";
    private String projectTrend="";
    private String projectStrength="";
    private String projectValue="";
    private String businessModel="";
    private String cooperateSupport="";
    private String customWitness="";
    private String resourceRequire="";
    private String resourceShare="";
    private LinearLayout photosView;
    /**
     * Insertion order keeps the "ADD" placeholder put in onCreate first, so it gets tag 0 in
     * saveImageInView. Its value is null. Every other key is a file path, and saveDataAsy uses
     * that path to build the upload.
     */
    private Map<String,Bitmap> photos = new LinkedHashMap<String,Bitmap>();
    /**
     * Request codes that onActivityResult switches on to tell a camera result from a gallery
     * result.
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int IMAGE_REQUEST_CODE = 0;
    private static final int RESULT_REQUEST_CODE = 2;
    /**
     * Folder for camera shots; onActivityResult appends a timestamp file name to it.
     */
    private String IMAGE_PATH = Environment.getExternalStorageDirectory().getPath()+"/DCIM/Camera/";
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.pro_xm_edit);

            navBack = (LinearLayout)findViewById(R.id.nav_back);
            navBack.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    activity.finish();
                }
            });
            title = (TextView)findViewById(R.id.nav_title);
            title.setText("发布好项目");
            navSave = (LinearLayout)findViewById(R.id.nav_save);
            navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_a);
            // Publishing starts disabled, and mTextWatcher is the only code shown that enables it.
            navSave.setEnabled(false);
            navSave.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    try {
                        saveDataAsy();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity,"项目发布失败，请重试",Toast.LENGTH_LONG).show();
                    }
                }
            });
            this.xmName = (EditText)findViewById(R.id.pro_xm_name);
            this.xmUnit = (EditText)findViewById(R.id.pro_xm_unit);
            this.xmArea = (EditText)findViewById(R.id.pro_xm_area);
            this.contractTel = (EditText)findViewById(R.id.pro_xm_contract_tel);
            this.xmTrend = (EditText)findViewById(R.id.pro_xm_tread);
            this.xmStren = (EditText)findViewById(R.id.pro_xm_stren);
            this.xmValue = (EditText)findViewById(R.id.pro_xm_value);
            this.xmMode = (EditText)findViewById(R.id.pro_xm_mode);
            this.xmSupport = (EditText)findViewById(R.id.pro_xm_support);
            this.xmWitenss = (EditText)findViewById(R.id.pro_xm_witness);
            this.xmResRequ = (EditText)findViewById(R.id.pro_xm_res_qequ);
            this.xmResShare = (EditText)findViewById(R.id.pro_xm_res_share);
            // One watcher serves all twelve fields, so an edit to any of them rechecks every
            // field.
            this.xmName.addTextChangedListener(mTextWatcher);
            this.xmUnit.addTextChangedListener(mTextWatcher);
            this.xmArea.addTextChangedListener(mTextWatcher);
            this.contractTel.addTextChangedListener(mTextWatcher);
            this.xmTrend.addTextChangedListener(mTextWatcher);
            this.xmStren.addTextChangedListener(mTextWatcher);
            this.xmValue.addTextChangedListener(mTextWatcher);
            this.xmMode.addTextChangedListener(mTextWatcher);
            this.xmSupport.addTextChangedListener(mTextWatcher);
            this.xmWitenss.addTextChangedListener(mTextWatcher);
            this.xmResRequ.addTextChangedListener(mTextWatcher);
            this.xmResShare.addTextChangedListener(mTextWatcher);
            photosView = (LinearLayout)findViewById(R.id.photos);
            // Seeded before the first onResume draws the strip, which keeps the add tile at
            // position 0.
            photos.put("ADD",null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    TextWatcher mTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        // Re-reads all twelve fields instead of using s, because the watcher is shared and cannot
        // tell which field changed.
        public void afterTextChanged(Editable s) {
            projectName = xmName.getText().toString();
            projectUnit = xmUnit.getText().toString();
            projectArea = xmArea.getText().toString();
            contactTele = contractTel.getText().toString();
            projectTrend = xmTrend.getText().toString();
            projectStrength = xmStren.getText().toString();
            projectValue = xmValue.getText().toString();
            businessModel = xmMode.getText().toString();
            cooperateSupport = xmSupport.getText().toString();
            customWitness = xmWitenss.getText().toString();
            resourceRequire = xmResRequ.getText().toString();
            resourceShare = xmResShare.getText().toString();
            // A single blank field turns the button back to the nav_fabu_a image and the disabled
            // state.
            if(StringUtils.isNotBlank(projectName) && StringUtils.isNotBlank(projectUnit) && StringUtils.isNotBlank(projectArea) && StringUtils.isNotBlank(contactTele)
                    && StringUtils.isNotBlank(projectTrend) && StringUtils.isNotBlank(projectStrength) && StringUtils.isNotBlank(projectValue)
                    && StringUtils.isNotBlank(businessModel) && StringUtils.isNotBlank(cooperateSupport) && StringUtils.isNotBlank(customWitness)
                    && StringUtils.isNotBlank(resourceRequire) && StringUtils.isNotBlank(resourceShare)){
                navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_b);
                navSave.setEnabled(true);
            }else{
                navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_a);
                navSave.setEnabled(false);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // onActivityResult runs before onResume when the gallery or camera returns, so a newly
            // added photo shows up in this redraw.
            saveImageInView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void saveImageInView() throws Exception{
        // Rebuilds the whole strip from photos on every call and tags each tile with its position
        // in the map.
        photosView.removeAllViews();
        int i=0;
        for(String key : photos.keySet()){
            ImageView iv = new ImageView(activity);
            iv.setTag(i);
            // The size is 130 by 130 raw pixels, not scaled for density.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(130,130);
            if(key.equals("ADD")){
                iv.setBackgroundResource(R.mipmap.pro_add_photo);

            }else{
                Bitmap bitmap = photos.get(key);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                iv.setBackground(new BitmapDrawable(bitmap));
            }
            lp.setMargins(5,0,5,0);
            iv.setLayoutParams(lp);
            iv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    int tag = (Integer) v.getTag();
                    // Only the tile at position 0, the "ADD" placeholder, responds to clicks. The
                    // limit counts the placeholder. With six photos the size is 7, so the toast
                    // shows. With five photos the size is 6, so the picker opens and a sixth can
                    // be added.
                    if(tag==0){
                        if(photos.size()>6){
                            Toast.makeText(activity,"图片数6张已满",Toast.LENGTH_SHORT).show();
                        }else{
                            showImagePicker();
                        }
                    }
                }
            });
            photosView.addView(iv);
            i++;
        }
    }
    private void showImagePicker(){
        View view = getLayoutInflater().inflate(R.layout.view_choose_photo,null);
        imagePicker = new Dialog(this,R.style.transparentFrameWindowStyle);
        imagePicker.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
     * Handles clicks from the three buttons of the picker layout, matched by view id. Each choice
     * closes the dialog, after starting the chosen picker where there is one.
     */
    public void pickerItemClick(View view) throws Exception{
        switch(view.getId()){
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
        }
    }
    private void openPhones(){
        Intent intentFromGallery = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentFromGallery.setType("image/*"); // 设置文件类型
        intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
    }
    private void openCamera(){
        // 激活相机
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no output Uri given, the camera returns only a small bitmap in the "data" extra,
        // which onActivityResult reads.
        startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
    }
    @Override
    //通过startActivityForResult后都会执行的方法
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // A cancelled picker or camera leaves photos unchanged.
        if(resultCode == RESULT_CANCELED) return;
        // 判断请求码
        switch(requestCode){
            case IMAGE_REQUEST_CODE:
                Uri uri = data.getData();
                // The file path is looked up only for URIs that have an authority; others add
                // nothing.
                if(StringUtils.isNotBlank(uri.getAuthority())){
                    Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA },null, null, null);
                    if(cursor != null){
                        // A provider with no row, no DATA column, no path or no decodable picture adds nothing.
                        int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        String pathImage = cursor.moveToFirst() && column >= 0 ? cursor.getString(column) : null;//图片路径
                        cursor.close();
                        // The looked-up path becomes the photo's key, so saveDataAsy later uploads
                        // that same file.
                        Bitmap addbmp = TileBitmap.decode(pathImage);//路径生成图片
                        if(addbmp != null) photos.put(pathImage,addbmp);
                    }
                }
                break;
            case CAMERA_REQUEST_CODE:
                // Without a storage card no entry is added, since saveDataAsy reads every photo
                // back from its path.
                if(HaveSdCard.hasSdcard()){
                    // Month, day and 24-hour time to the second: 15:07:42 on 9 March gives
                    // "0309150742". Two shots in the same second share one path, so the second
                    // replaces the first in photos.
                    SimpleDateFormat df = new SimpleDateFormat("MMddHHmmss");//设置日期格式
                    final String pathImage = IMAGE_PATH+df.format(new Date())+".jpeg";
                    // The bitmap comes from the camera's "data" extra.
                    final Bitmap addbmp = (Bitmap) data.getExtras().get("data");
                    // The entry is added before the file is written; saveFile removes it again if
                    // writing fails.
                    photos.put(pathImage,addbmp);
                    // Calling run() executes saveFile on the current thread, so the file at
                    // pathImage is written, or its entry dropped again, before this method returns.
                    new Thread(){
                        @Override
                        public void run(){
                            super.run();
                            saveFile(addbmp,pathImage);
                        }
                    }.run();
                } else{
                    Toast.makeText(getApplicationContext(),"未找到存储卡，无法存储照片！",Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }
    /*
     * 保存图片到指定路径
     * A photo whose file could not be written is taken out of photos again.
     */
    protected void saveFile(Bitmap bm, String fileName){
        try{
            // fileName is a full path under IMAGE_PATH, so the shot is written into the camera
            // folder.
            File dirFile = new File(fileName);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dirFile));
            try{
                // Quality 100 writes the least lossy JPEG that compress offers; the upload later
                // reads this file.
                bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
            }finally{
                // Closing in finally releases the file even when compress or flush throws.
                bos.close();
            }
        }catch(Exception e){
            e.printStackTrace();
            // Dropping the entry by its path means a camera shot whose file was not written is
            // neither shown nor uploaded.
            photos.remove(fileName);
        }
    }
    private void saveDataAsy() throws Exception{
        // Without a network, the toast is the only result and nothing is posted.
        if(!NetWorkTools.isNetAvailable(activity)){
            Toast.makeText(activity,R.string.net_work_error_msg,Toast.LENGTH_LONG).show();
        }else{
            RequestParams params = new RequestParams();
            // Cache.userinfo must be set by the time of publishing; an exception here reaches the
            // click handler's catch, which shows the failure toast.
            params.put("userId", Cache.userinfo.getUserId());
            params.put("projectName", projectName);
            params.put("projectUnit", projectUnit);
            params.put("projectArea", projectArea);
            params.put("contactTele", contactTele);
            params.put("projectTrend", projectTrend);
            params.put("projectStrength", projectStrength);
            params.put("projectValue", projectValue);
            params.put("businessModel", businessModel);
            params.put("cooperateSupport", cooperateSupport);
            params.put("customWitness",customWitness);
            params.put("resourceRequire",resourceRequire);
            params.put("resourceShare",resourceShare);
            // Items published from this screen are of the "ZSXM" type, the list type that shows
            // the add button.
            params.put("projectType","ZSXM");

            // The array has one slot fewer than the map has entries, because the "ADD" placeholder
            // is skipped. With three photos, the map holds 4 entries and the array holds 3.
            File[] files = new File[photos.size()-1];
            int i=0;
            for(String key : photos.keySet()){
                if(!key.equals("ADD")){
                    File file = new File(key);
                    files[i]=file;
                    i++;
                }
            }

            SimpleDateFormat df = new SimpleDateFormat("yyyymmddhhmmss");//设置日期格式
            // "mm" means minutes in both places. One name is passed for the whole array of files.
            String fileName = df.format(new Date())+".jpeg";
            params.put("photos",files,"image/jpeg",fileName);

            HttpUtil.post("/project/save",params,new AsyncHttpResponseHandler(){
                // The dialog is created when the handler object is built, and that happens before
                // post is called, so it is showing for the whole request. Both callbacks dismiss
                // it.
                ProgressDialog progressDialog = ProgressDialog.show(activity, "", "项目发布中，请稍后...");
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes){
                    try {
                        ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                        // A "0" flag means the project was saved. Any other flag shows the
                        // server's message and leaves the form open for another try.
                        if(resInfo.getSuccess().equals("0")){
                            intent = new Intent();
                            intent.setClass(activity,XmListActivity.class);
                            // Result code 100 is the code XmListActivity's onActivityResult waits
                            // for before reloading its list.
                            setResult(100,intent);
                            finish();
                        }else{
                            Toast.makeText(activity,resInfo.getMsg(),Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally{
                        progressDialog.dismiss();
                    }
                }
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable){
                    Toast.makeText(activity,"项目发布失败，请重试",Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }
            });
        }
    }
}
