/*
 * Collects the fields of a channel entry, a set of photos and a structure choice, then posts them
 * all as one multipart request. Every text view reports to one watcher, which copies all fields
 * into the String fields and enables the publish button only when every field is filled. The
 * photos map is seeded with an "ADD" key and rebuilt into a row of thumbnails on each resume;
 * gallery and camera results add entries to it. Publishing sends those String fields plus the
 * photo keys as file paths, and a "0" success code finishes the screen with result code 100.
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

/**
 * 发布好渠道
 */

public class QdEditActivity extends BaseActivity {

	private LinearLayout navBack;
	private LinearLayout navSave;
	private TextView title;

	/**
	 * Each of these views feeds mTextWatcher, which copies its text into the matching String field
	 * below.
	 */
	private EditText channelNameET;
	private TextView channelStructTV;
	private EditText channelAreaET;
	private EditText contactTeleET;
	private EditText channelDescET;
	private EditText channelAdvantageET;
	private EditText channelResourceET;
	private EditText resourceRequireET;
	private EditText resourceShareET;

	/**
	 * Snapshots refreshed only in afterTextChanged; saveDataAsy sends these values, not the views'
	 * current text.
	 */
	private String channelName;
	private String channelStruct;
	private String channelArea;
	private String contactTele;
	private String channelDesc;
	private String channelAdvantage;
	private String channelResource;
	private String resourceRequire;
	private String resourceShare;

	private LinearLayout photosView;
	private Dialog structDialog;
	/**
	 * The wheel's entries; on_click stores the entry at the wheel's current index as the structure
	 * text.
	 */
	protected String[] channelStructDatas = new String[] { "生产者", "批发商", "零售商",
			"消费者" };
	private WheelView structWheel;

	/**
	 * Keys are image file paths plus the single "ADD" key put in onCreate. Insertion order keeps
	 * "ADD" first, so its view gets tag 0. saveDataAsy sizes its file array as size minus one,
	 * which relies on exactly one "ADD" key.
	 */
	private Map<String, Bitmap> photos = new LinkedHashMap<String, Bitmap>();
	private Dialog imagePicker;

	/**
	 * Camera photos are written here under a timestamp name built in onActivityResult.
	 */
	private String IMAGE_PATH = Environment.getExternalStorageDirectory()
			.getPath() + "/DCIM/Camera/";
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	@SuppressWarnings("unused")
	private static final int RESULT_REQUEST_CODE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.pro_qd_edit);

			navBack = (LinearLayout) findViewById(R.id.nav_back);
			navBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
			title = (TextView) findViewById(R.id.nav_title);
			title.setText("发布好渠道");

			navSave = (LinearLayout) findViewById(R.id.nav_save);
			navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_a);
			// Publishing stays disabled until the watcher sees every field filled.
			navSave.setEnabled(false);
			navSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						saveDataAsy();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(activity, "好渠道发布失败，请重试",
								Toast.LENGTH_LONG).show();
					}
				}
			});

			channelNameET = (EditText) findViewById(R.id.pro_qd_channel_name);
			channelStructTV = (TextView) findViewById(R.id.pro_qd_channel_struct);
			channelAreaET = (EditText) findViewById(R.id.pro_qd_channel_area);
			contactTeleET = (EditText) findViewById(R.id.pro_qd_channel_tel);
			channelDescET = (EditText) findViewById(R.id.pro_qd_channel_desc);
			channelAdvantageET = (EditText) findViewById(R.id.pro_qd_channel_advantage);
			channelResourceET = (EditText) findViewById(R.id.pro_qd_channel_resources);
			resourceRequireET = (EditText) findViewById(R.id.pro_qd_resource_requ);
			resourceShareET = (EditText) findViewById(R.id.pro_qd_resource_share);

			channelNameET.addTextChangedListener(mTextWatcher);
			channelStructTV.addTextChangedListener(mTextWatcher);
			channelAreaET.addTextChangedListener(mTextWatcher);
			contactTeleET.addTextChangedListener(mTextWatcher);
			channelDescET.addTextChangedListener(mTextWatcher);
			channelAdvantageET.addTextChangedListener(mTextWatcher);
			channelResourceET.addTextChangedListener(mTextWatcher);
			resourceRequireET.addTextChangedListener(mTextWatcher);
			resourceShareET.addTextChangedListener(mTextWatcher);

			photosView = (LinearLayout) findViewById(R.id.photos);
			// Must be in place before the first onResume, which renders this entry as the
			// add-photo button.
			photos.put("ADD", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the two buttons of the structure dialog; structDialog and structWheel are set only
	 * in showStructDialog, so these ids work only after that dialog has been shown.
	 */
	public void on_click(View v) {
		switch (v.getId()) {
		case R.id.sex_cancel_btn:
			structDialog.dismiss();
			break;
		case R.id.sex_ok_btn:
			// The watcher is registered on this view too, so this setText fires it, and choosing a
			// structure can enable publishing.
			channelStructTV.setText(channelStructDatas[structWheel
					.getCurrentItem()]);
			structDialog.dismiss();
			break;
		default:
			break;
		}
	}

	TextWatcher mTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Re-reads all nine views on any change, so one watcher serves every field; the structure
		// text must also differ from "请选择".
		public void afterTextChanged(Editable s) {
			channelName = channelNameET.getText().toString();
			channelStruct = channelStructTV.getText().toString();
			channelArea = channelAreaET.getText().toString();
			contactTele = contactTeleET.getText().toString();
			channelDesc = channelDescET.getText().toString();
			channelAdvantage = channelAdvantageET.getText().toString();
			channelResource = channelResourceET.getText().toString();
			resourceRequire = resourceRequireET.getText().toString();
			resourceShare = resourceShareET.getText().toString();
			if (StringUtils.isNotBlank(channelName)
					&& !channelStruct.equals("请选择")
					&& StringUtils.isNotBlank(channelArea)
					&& StringUtils.isNotBlank(contactTele)
					&& StringUtils.isNotBlank(channelDesc)
					&& StringUtils.isNotBlank(channelAdvantage)
					&& StringUtils.isNotBlank(channelResource)
					&& StringUtils.isNotBlank(resourceRequire)
					&& StringUtils.isNotBlank(resourceShare)) {
				navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_b);
				navSave.setEnabled(true);
			} else {
				navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_fabu_a);
				navSave.setEnabled(false);
			}
		}
	};

	@SuppressWarnings("deprecation")
	private void showStructDialog() {
		View dialogView = getLayoutInflater().inflate(R.layout.sex_wheel_dialog,
				null);

		structWheel = (WheelView) dialogView.findViewById(R.id.sex_wheel);
		structWheel.setViewAdapter(new ArrayWheelAdapter<String>(activity,
				channelStructDatas));
		structWheel.setVisibleItems(7);

		structDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		structDialog.setContentView(dialogView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Window window = structDialog.getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		wl.y = getWindowManager().getDefaultDisplay().getHeight();

		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		structDialog.onWindowAttributesChanged(wl);
		structDialog.setCanceledOnTouchOutside(true);
		structDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// onActivityResult runs before onResume, so a photo just added is already in photos
			// when the row is rebuilt here.
			saveImageInView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void saveImageInView() throws Exception {
		// The whole row is rebuilt from photos each time, so every tag matches the current
		// iteration order.
		photosView.removeAllViews();

		int i = 0;

		for (String key : photos.keySet()) {
			ImageView iv = new ImageView(activity);
			// The tag is the position in iteration order; only position 0, the "ADD" entry, reacts
			// to clicks.
			iv.setTag(i);

			// Sizes and margins are raw pixels, not dp.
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
					int tag = (Integer) v.getTag();
					// only the first view (the "add" button) opens the picker
					if (tag == 0) {
						// The size counts the "ADD" entry too: with six photos the map holds seven
						// entries, so the toast is shown instead of the picker.
						if (photos.size() > 6) {
							Toast.makeText(activity, "图片数6张已满",
									Toast.LENGTH_SHORT).show();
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
		View dialogView = getLayoutInflater().inflate(
				R.layout.view_choose_photo, null);

		imagePicker = new Dialog(this, R.style.transparentFrameWindowStyle);
		imagePicker.setContentView(dialogView, new ViewGroup.LayoutParams(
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

	@SuppressWarnings("deprecation")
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
		case R.id.channel_sturct_tr:
			showStructDialog();
			break;
		}
	}

	private void openPhones() {
		Intent intentFromGallery =new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
		intentFromGallery .setType("image/*");
		intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intentFromGallery , IMAGE_REQUEST_CODE);
	}

	/**
	 * With no output URI given, the camera returns only a small bitmap in the result extras under
	 * "data", which the CAMERA_REQUEST_CODE branch reads.
	 */
	private void openCamera() {
		Intent intentFromCapture = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code other than RESULT_CANCELED is handled, custom codes included.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				Uri uri = data.getData();
				// Only URIs with an authority are resolved to a file path through the DATA column;
				// others add nothing.
				if (StringUtils.isNotBlank(uri.getAuthority())) {
					 Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
					if (cursor != null) {
						// No row, no DATA column, no path or no decodable picture adds nothing.
						int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						String pathImage = cursor.moveToFirst() && column >= 0 ? cursor.getString(column) : null;
						cursor.close();
						// Gallery photos are keyed by their own file path, so picking the same
						// file twice replaces its entry rather than adding a second one.
						Bitmap addbmp = TileBitmap.decode(pathImage);
						if (addbmp != null) photos.put(pathImage, addbmp);
					}
				}
				break;

			case CAMERA_REQUEST_CODE:
				if (HaveSdCard.hasSdcard()) {
					// MMddHHmmss gives a ten-digit name, so two captures in the same second share
					// a key; the second bitmap replaces the first and keeps its position.
					SimpleDateFormat df = new SimpleDateFormat("MMddHHmmss");
					final String pathImage = IMAGE_PATH + df.format(new Date())
							+ ".jpeg";
					final Bitmap addbmp = (Bitmap) data.getExtras().get("data");
					photos.put(pathImage, addbmp);
					// saveFile takes the entry back out if the write fails, so each camera key
					// that stays in photos names a written file for upload.
					new Thread() {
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
			}
		}
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG to fileName, replacing any existing file. Errors are
	 * printed, and the photo whose file could not be written is taken out of photos again.
	 */
	protected void saveFile(Bitmap bm, String fileName) {
		try {
			File dirFile = new File(fileName);

			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(dirFile));
			// The finally closes the stream even if compression throws; the outer catch then
			// removes the photo.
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
	 * Sends the snapshot fields and every non-"ADD" photo file under one "photos" part; without
	 * network only a toast is shown.
	 */
	private void saveDataAsy() throws Exception {
		if (!NetWorkTools.isNetAvailable(activity)) {
			Toast.makeText(activity, R.string.net_work_error_msg,
					Toast.LENGTH_LONG).show();
		} else {
			RequestParams params = new RequestParams();
			params.put("userId", Cache.userinfo.getUserId());
			params.put("channelName", channelName);
			params.put("channelStruct", channelStruct);
			params.put("channelArea", channelArea);
			params.put("contactTele", contactTele);
			params.put("channelDesc", channelDesc);
			params.put("channelAdvantage", channelAdvantage);
			params.put("channelResource", channelResource);
			params.put("resourceRequire", resourceRequire);
			params.put("resourceShare", resourceShare);

			// One slot per real photo; with only the "ADD" key the array is empty.
			File[] files = new File[photos.size() - 1];
			int i = 0;
			for (String key : photos.keySet()) {
				if (!key.equals("ADD")) {
					File file = new File(key);
					files[i] = file;
					i++;
				}
			}
			// One name built here is passed for the whole file array.
			SimpleDateFormat df = new SimpleDateFormat("yyyymmddhhmmss");
			String fileName = df.format(new Date()) + ".jpeg";
			params.put("photos", files, "image/jpeg", fileName);

			HttpUtil.post("/channel/save", params, new AsyncHttpResponseHandler() {
				// Created when the handler is constructed, so the progress dialog appears before
				// the post is issued; both callbacks dismiss it.
				private ProgressDialog progressDialog = ProgressDialog.show(
						activity, "", "渠道发布中，请稍后...");

				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
					try {
						ResponseObject resInfo = ProtocolHelper
								.parserRes(new String(bytes));
						// Success code "0" returns result code 100, and QdListActivity's
						// onActivityResult answers it with a full refresh. Any other code shows
						// the server message and keeps the form open.
						if(resInfo.getSuccess().equals("0")){
							intent = new Intent();
							intent.setClass(activity, ZjListActivity.class);
							setResult(100, intent);
							finish();
						}else{
							Toast.makeText(activity, resInfo.getMsg(),Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Dismissed in finally, so a parse error still removes the progress
						// dialog.
						progressDialog.dismiss();

					}
				}

				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes,
						Throwable throwable) {
					Toast.makeText(activity, "好渠道发布失败，请重试",
							Toast.LENGTH_LONG).show();
					progressDialog.dismiss();
				}
			});
		}
	}
}
