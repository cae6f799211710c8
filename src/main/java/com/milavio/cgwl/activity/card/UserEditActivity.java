/*
 * Edits one field of the cached user profile (name, phone, QQ or email), picked by the "editTag"
 * extra and prefilled from the "editText" extra. The save button stays disabled until the watcher
 * sees non-blank text. Saving posts the text to "/sys/userUpdate" under a field-specific
 * parameter, together with the user id. On a success code of "0", it copies the server's returned
 * value into Cache.userinfo and finishes with a per-field result code. Any other outcome shows a
 * toast and keeps the screen open.
 */
package com.milavio.cgwl.activity.card;

import android.content.Intent;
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
import com.milavio.cgwl.http.HttpUtil;
import com.milavio.cgwl.http.ProtocolHelper;
import com.milavio.cgwl.pojo.ResponseObject;
import com.milavio.cgwl.utils.Cache;
import com.milavio.cgwl.utils.NetWorkTools;
import com.milavio.cgwl.utils.StringUtils;

import org.apache.http.Header;

/**
 * 
 * 用户信息编辑
 */
public class UserEditActivity extends BaseActivity {

	private TextView title;
	private EditText editText;
	private LinearLayout navBack;
	private LinearLayout navSave;
	/**
	 * Selects the profile field; it drives the title, the request parameter, the cache setter and
	 * the result code.
	 */
	private String editTag = "";
	/**
	 * Holds the current text; the watcher writes it and saveDataAsy reads it.
	 */
	private String editString = "";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.card_user_edit);

		navBack = (LinearLayout) findViewById(R.id.nav_back);
		navBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				activity.finish();
			}
		});

		title = (TextView) findViewById(R.id.nav_title);

		editText = (EditText) findViewById(R.id.user_edit_value);

		navSave = (LinearLayout) findViewById(R.id.nav_save);
		// Save starts disabled; the watcher is attached only after setText, so prefilled text does
		// not enable it until the user edits.
		navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_submit_a);
		navSave.setEnabled(false);
		navSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				saveDataAsy();
			}
		});

		// The intent is expected to carry editTag; it is compared with equals directly below and
		// in saveDataAsy.
		editTag = getIntent().getStringExtra("editTag");
		editString = getIntent().getStringExtra("editText") == null ? "" : getIntent().getStringExtra("editText");
		// A tag other than these four leaves the title and field as laid out.
		if (editTag.equals("NAME")) {
			title.setText("姓名");
			editText.setText(editString);
		} else if (editTag.equals("PHONE")) {
			title.setText("手机号");
			editText.setText(editString);
		} else if (editTag.equals("QQ")) {
			title.setText("QQ号码");
			editText.setText(editString);
		} else if (editTag.equals("MAIL")) {
			title.setText("电子邮箱");
			editText.setText(editString);
		}
		// Attached after the prefill so that setText above does not fire it.
		editText.addTextChangedListener(mTextWatcher);
	}

	TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
			// Reads the widget rather than s; both hold the same text after a change.
			editString = editText.getText().toString();
			if (StringUtils.isNotBlank(editString)) {
				navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_submit_b);
				navSave.setEnabled(true);
			} else {
				navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_submit_a);
				navSave.setEnabled(false);
			}
		}
	};

	private void saveDataAsy() {

		// Without a network connection no request is sent and a toast is shown instead.
		if (!NetWorkTools.isNetAvailable(activity)) {
			Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
			return;
		}
		String url = "/sys/userUpdate";
		RequestParams params = new RequestParams();
		params.add("userId", Cache.userinfo.getUserId());
		// For an unmatched tag, the request carries only userId.
		if (editTag.equals("NAME")) {
			params.add("userName", editString);
		} else if (editTag.equals("PHONE")) {
			params.add("userTele", editString);
		} else if (editTag.equals("QQ")) {
			params.add("userQq", editString);
		} else if (editTag.equals("MAIL")) {
			params.add("userEmail", editString);
		}
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(final int i, final Header[] headers, final byte[] bytes) {
				try {
					ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
					// "0" is the success code; any other value shows the server's message.
					if (resInfo.getSuccess().equals("0")) {
						Intent resultIntent = new Intent();
						resultIntent.setClass(activity, UserInfoActivity.class);
						if (editTag.equals("NAME")) {
							// The cache takes the value returned in the response data, not the
							// typed text.
							Cache.userinfo.setUserName(StringUtils.toString(resInfo.getData().get("userName")));
							// Result codes 100, 101, 102 and 103 tell the caller which field
							// changed: name, phone, QQ and email in that order.
							setResult(100, resultIntent);
							UserEditActivity.this.finish();
						} else if (editTag.equals("PHONE")) {
							Cache.userinfo.setUserTel(StringUtils.toString(resInfo.getData().get("userTel")));
							setResult(101, resultIntent);
							UserEditActivity.this.finish();
						} else if (editTag.equals("QQ")) {
							Cache.userinfo.setUserQq(StringUtils.toString(resInfo.getData().get("userQq")));
							setResult(102, resultIntent);
							UserEditActivity.this.finish();
						} else if (editTag.equals("MAIL")) {
							Cache.userinfo.setUserEmail(StringUtils.toString(resInfo.getData().get("userEmail")));
							setResult(103, resultIntent);
							UserEditActivity.this.finish();
						}
					} else {
						Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					// A response that fails to parse keeps the screen open and shows the network message.
					e.printStackTrace();
					Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(final int i, final Header[] headers, final byte[] bytes, final Throwable throwable) {
				// A transport failure only shows a toast; the typed text stays so the user can
				// retry.
				Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
			}
		});
	}

}
