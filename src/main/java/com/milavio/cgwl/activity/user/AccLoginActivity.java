/*
 * Signs a user in with a phone number and password, and sends the user on to other screens. Each
 * edit in either input field re-checks whether the login button is enabled and recolours it. A
 * click validates the input, copies it into phoneStr and pwdStr, and only then calls loginAsy,
 * which posts those fields. On a success code the server's user and organisation values are copied
 * into Cache.userinfo, the raw response is saved, MainActivity starts and this screen closes. The
 * back and WeChat entries both open LoginActivity, and forgot-password hands the typed number to
 * SmsActivity.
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
 * Registered as the TextWatcher of both input fields, so afterTextChanged runs after an edit in
 * either one.
 */
public class AccLoginActivity extends BaseActivity implements TextWatcher {
    private LinearLayout navBack;
    private TextView title;

    private EditText userTelEt;//手机号

    private EditText userPwdEt;//密码

    private TextView loginTv;//登录

    private TextView wxLoginTv;//微信登录
    private TextView forgetPwdTv;//忘记密码

    //临时变量
    private String phoneStr = "";
    /**
     * Filled by the login click handler just before loginAsy runs; loginAsy posts these values
     * rather than reading the fields again.
     */
    private String pwdStr = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.acc_login);

            navBack = (LinearLayout) findViewById(R.id.nav_back);
            navBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Back explicitly opens LoginActivity and finishes this screen, rather than
                    // relying on the back stack.
                    intent = new Intent(activity, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

            title = (TextView) findViewById(R.id.nav_title);
            title.setText("登录");


            userTelEt = (EditText) findViewById(R.id.user_tel);
            userTelEt.addTextChangedListener(this);

            userPwdEt = (EditText) findViewById(R.id.user_pwd);
            userPwdEt.addTextChangedListener(this);

            loginTv = (TextView) findViewById(R.id.login_tv);
            // Starts disabled; afterTextChanged enables it only once both fields hold text, and a
            // disabled view ignores clicks.
            loginTv.setEnabled(false);
            loginTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checks run in a fixed order and stop at the first failure: blank phone,
                    // then phone format through StringUtils.checkCellphone, then blank password.
                    // Only input that passes all three reaches loginAsy.
                    phoneStr = userTelEt.getText().toString();
                    pwdStr = userPwdEt.getText().toString();

                    if (StringUtils.isBlank(phoneStr.trim())) {
                        Toast.makeText(activity, "手机号不能为空", Toast.LENGTH_LONG).show();
                    } else if (!StringUtils.checkCellphone(phoneStr)) {
                        Toast.makeText(activity, "手机号不合法", Toast.LENGTH_LONG).show();
                    } else if (StringUtils.isBlank(pwdStr.trim())) {
                        Toast.makeText(activity, "密码不能为空", Toast.LENGTH_LONG).show();
                    } else {
                        loginAsy();
                    }
                }
            });

            wxLoginTv = (TextView) findViewById(R.id.wx_login_tv);
            wxLoginTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent = new Intent(activity, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

            forgetPwdTv = (TextView) findViewById(R.id.forget_pwd_tv);
            forgetPwdTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Whatever is currently typed is passed as the USER_ACCOUNT extra without
                    // validation, so it may be empty.
                    String accout = userTelEt.getText().toString();

                    intent = new Intent(activity, SmsActivity.class);
                    intent.putExtra("USER_ACCOUNT",accout);
                    startActivity(intent);
                    finish();
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Recomputed from both fields on every edit, whichever field changed; the Editable
        // argument is not used.
        if (StringUtils.isNotBlank(userTelEt.getText().toString()) && StringUtils.isNotBlank(userPwdEt.getText().toString())) {
            loginTv.setEnabled(true);
            loginTv.setTextColor(Color.parseColor("#ffffff"));
            loginTv.setBackgroundColor(getResources().getColor(R.color.btn_blue_press));
        } else {
            loginTv.setEnabled(false);
            // #80ffffff is ARGB white with alpha 0x80, about half opaque, which marks the disabled
            // look.
            loginTv.setTextColor(Color.parseColor("#80ffffff"));
            loginTv.setBackgroundColor(getResources().getColor(R.color.btn_blue_normal));
        }
    }


    /**
     * 登录
     */
    private void loginAsy() {
        // Checked before the request is built, so when offline no HTTP call is made and only a
        // toast appears.
        if (!NetWorkTools.isNetAvailable(activity)) {
            Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
        } else {
            String url = "/sys/loginByPhone";
            RequestParams params = new RequestParams();
            // Both values go as form parameters to the /sys/loginByPhone path.
            params.add("phone", phoneStr);
            params.add("password", pwdStr);

            HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {

                        //返回信息
                        ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));

                        // "0" in the success field means the login was accepted; any other value
                        // shows the server's message and keeps the user on this screen.
                        if (resInfo.getSuccess().equals("0")) {
                            // Each profile and organisation value from the response fills the
                            // shared Cache.userinfo object before MainActivity is started.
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

                            // The whole response body, not only the parsed fields, is passed to
                            // savaInitParams under the SAVE_SETTING_USER key.
                            savaInitParams("SAVE_SETTING_USER", new String(bytes));

                            intent = new Intent(activity, MainActivity.class);
                            startActivity(intent);
                            activity.finish();
                        } else {
                            Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        // A parse or cache error is reported with the same network error toast
                        // used for a failed request.
                        e.printStackTrace();
                        Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                    // Reached on transport errors and on non-2xx responses, which
                    // AsyncHttpResponseHandler routes here.
                    Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
