/*
 * Lets a user set a new password for the phone number passed in by the launching intent. The
 * confirm button stays disabled until both password fields hold non-blank text. A click checks
 * that the trimmed first entry is not blank and that both entries match, then posts the phone and
 * new password to /sys/findPwd. On a "0" success code the returned profile is copied into
 * Cache.userinfo and the main screen opens; otherwise a toast shows the server message or a
 * network error. Back returns to the login screen.
 */
package com.milavio.cgwl.activity.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.BaseActivity;
import com.milavio.cgwl.activity.main.MainActivity;
import com.milavio.cgwl.http.HttpUtil;
import com.milavio.cgwl.http.ProtocolHelper;
import com.milavio.cgwl.pojo.ResponseObject;
import com.milavio.cgwl.utils.Cache;
import com.milavio.cgwl.utils.NetWorkTools;
import com.milavio.cgwl.utils.StringUtils;

import org.apache.http.Header;

/**
 * 找回密码页面
 *
 */
public class FindPwdActivity extends BaseActivity implements TextWatcher {
	private LinearLayout navBack;
	private TextView title;
	private EditText newPwdTv;
	private EditText newPwdAgainTv;
	private TextView btnOk;
	
	/**
	 * Written by the confirm click handler and read later by findPwdAsy, so it carries the
	 * password across the asynchronous request.
	 */
	private String newPwdStr = "";
	private String userPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			intent = getIntent();
			// This is null if the launching intent has no "phone" extra, and it is sent unchanged
			// as the request's phone parameter.
			userPhone = intent.getStringExtra("phone");
			setContentView(R.layout.find_pwd);
			
			// 后退
			navBack = (LinearLayout) this.findViewById(R.id.nav_back);
			navBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens a new login screen and finishes this one instead of relying on the
					// back stack.
					intent = new Intent(activity, LoginActivity.class);
					startActivity(intent);
					activity.finish();
				}
			});
			// 标题
			title = (TextView) this.findViewById(R.id.nav_title);
			title.setText("找回密码");
			
			newPwdTv = (EditText) this.findViewById(R.id.new_pwd);
			// Both fields share this activity as their watcher, so an edit in either one
			// re-evaluates the button state.
			newPwdTv.addTextChangedListener(this);
			newPwdAgainTv = (EditText) this.findViewById(R.id.new_pwd_again);
			newPwdAgainTv.addTextChangedListener(this);
			btnOk = (TextView) this.findViewById(R.id.btn_ok);
			// Starts disabled because both fields are empty until afterTextChanged runs.
			btnOk.setEnabled(false);

			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					newPwdStr = newPwdTv.getText().toString();
					String newPwdAgainStr = newPwdAgainTv.getText().toString();
					
					// Trimming first reduces an all-space entry such as "   " to "" before the
					// blank check, so it is rejected here.
					if(StringUtils.isBlank(newPwdStr.trim())) {
						Toast.makeText(activity, "新密码不能为空", Toast.LENGTH_LONG).show();
						return;
					} else if(!newPwdStr.equals(newPwdAgainStr)) {
						Toast.makeText(activity, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
						return;
					}
					// newPwdStr has been assigned above, and findPwdAsy depends on that field.
					findPwdAsy();  // 异步执行找回密码操作
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// Both fields are read rather than s, because s holds only the field that just changed.
		String pwdStr = newPwdTv.getText().toString();
		String pwdAgainStr = newPwdAgainTv.getText().toString();
		
		if(StringUtils.isNotBlank(pwdStr) && StringUtils.isNotBlank(pwdAgainStr)) {
			btnOk.setEnabled(true);
			btnOk.setTextColor(Color.parseColor("#ffffff"));
			btnOk.setBackgroundColor(getResources().getColor(R.color.btn_blue_press));
		} else {
			btnOk.setEnabled(false);
			// The "80" alpha prefix renders the text as half-transparent white to mark the
			// disabled state.
			btnOk.setTextColor(Color.parseColor("#80ffffff"));
			btnOk.setBackgroundColor(getResources().getColor(R.color.btn_blue_normal));
		}
	}
	
	/**
	 * 找回密码
	 */
	private void findPwdAsy() {
		// When offline, no request is sent and the user only gets the error toast.
		if (!NetWorkTools.isNetAvailable(activity)) {
			Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
		} else {
			String url = "/sys/findPwd";
			RequestParams params = new RequestParams();
			params.add("phone", userPhone);  // 手机号
			params.add("passwordNew", newPwdStr);
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						ResponseObject resInfo = ProtocolHelper.parserRes(new String(responseBody));
						// A success code of "0" means the reset worked and the response also
						// carries the user's profile.
						if (resInfo.getSuccess().equals("0")) {
							// 初始化内存用户对象
							Cache.userinfo.setUserId(resInfo.getString("userId"));
							Cache.userinfo.setUserName(resInfo.getString("userName"));
							Cache.userinfo.setManPhoto(resInfo.getString("manPhoto"));
							Cache.userinfo.setNickname(resInfo.getString("nickname"));
							Cache.userinfo.setUserTel(resInfo.getString("userTel"));
							Cache.userinfo.setUserSex(resInfo.getString("userSex"));
							Cache.userinfo.setMyStory(resInfo.getString("myStory"));
							Cache.userinfo.setUserAddr(resInfo.getString("userAddr"));
							Cache.userinfo.setUserQq(resInfo.getString("userQq"));
							Cache.userinfo.setUserEmail(resInfo.getString("userEmail"));
							Cache.userinfo.setPersonTagNames(resInfo.getString("personTagNames"));
							Cache.userinfo.setOrgName(resInfo.getString("orgName"));
							Cache.userinfo.setAreaName(resInfo.getString("areaName"));
							Cache.userinfo.setOrgTrade(resInfo.getString("orgTrade"));
							Cache.userinfo.setOrgDesc(resInfo.getString("orgDesc"));
							Cache.userinfo.setOrgNetAddr(resInfo.getString("orgNetAddr"));
							Cache.userinfo.setOrgEmail(resInfo.getString("orgEmail"));
							// 进入app主界面
							Intent intent = new Intent();
							intent.setClass(activity, MainActivity.class);
							startActivity(intent);
							// Finishing here keeps back navigation from returning to the reset
							// form.
							activity.finish();
						} else {
							Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						// Parse or cache errors are only logged, and the user sees no message.
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// A transport failure shows the same message as having no network.
					Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
