/*
 * Binds a phone number to the logged-in user in two steps. Requesting a code validates the number,
 * generates a four-digit code on the device, records the request time, starts a 120-second
 * countdown on the request button and posts the number and code to the server. The next-step click
 * compares the typed code and number with the stored checkCodeStr and phoneStr and checks the
 * elapsed time, and only then posts the bind request with the cached userId. A successful bind
 * returns the number to the caller as the editValue extra with RESULT_OK. A Timer thread drives
 * the countdown through the Handler, and only the Handler touches the button.
 */
package com.milavio.cgwl.activity.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.security.SecureRandom;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class BindPhoneActivity extends BaseActivity implements TextWatcher {
    private LinearLayout navBack;
    private TextView title;

    /**
     * Set when a code is requested and compared with endTimeStamp at submission; both hold epoch
     * milliseconds from Date.getTime.
     */
    private long startTimeStamp = 0;//校验开始时间
    private long endTimeStamp = 0;//校验结束时间

    private EditText userTelEt;//手机号
    private TextView gainPinTV;//发送验证码

    private EditText codeEt;//验证码
    private TextView nextStepTv;

    /**
     * Created anew by each clickGetPin call. It is cancelled by the handler on a 0 message and in
     * onDestroy.
     */
    private Timer timer;
    //临时变量
    private String phoneStr = "";
    /**
     * Holds the code generated for the last request; the next-step click compares the typed code
     * with it, so getCheckCodeAsy has to run first.
     */
    private String checkCodeStr = "";

    private String userPin;
    private String userPhone;

    /**
     * Seconds left in the countdown. clickGetPin resets it to 120, and the timer thread decrements
     * it after each send, so messages carry 120, 119 and so on down to 0.
     */
    int jishi = 120;//倒计时秒数
    /**
     * Created during activity construction, so it handles messages on that thread and lets the
     * timer thread change gainPinTV indirectly. msg.what carries the seconds left, and 0 means the
     * countdown is over.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                gainPinTV.setEnabled(true);
                gainPinTV.setText("获取验证码");
                // Stops the repeating task; without this it would keep sending ever lower counts.
                timer.cancel();
            } else {
                // For example, a message with what 45 shows "45秒后重新获取".
                gainPinTV.setText(msg.what + "秒后重新获取");
            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            intent = getIntent();

            setContentView(R.layout.sms_code);

            navBack = (LinearLayout) findViewById(R.id.nav_back);
            navBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.finish();
                }
            });

            title = (TextView) findViewById(R.id.nav_title);
            title.setText("绑定手机号");


            userTelEt = (EditText) findViewById(R.id.user_tel);
            // phoneStr still holds its initial empty value here, so the field starts empty.
            userTelEt.setText(phoneStr);
            userTelEt.addTextChangedListener(this);

            codeEt = (EditText) findViewById(R.id.identifying_code_et);
            codeEt.addTextChangedListener(this);

            gainPinTV = (TextView) findViewById(R.id.gain_pinTV);
            gainPinTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Captured when the code is requested; the next-step click later requires the
                    // field to still match this value, so a number edited after the request is
                    // rejected.
                    phoneStr = userTelEt.getText().toString();

                    if (StringUtils.isBlank(phoneStr.trim())) {
                        Toast.makeText(activity, "手机号不能为空", Toast.LENGTH_LONG).show();
                    } else if (!StringUtils.checkCellphone(phoneStr)) {
                        Toast.makeText(activity, "手机号不合法", Toast.LENGTH_LONG).show();
                    } else {
                        getCheckCodeAsy();
                    }
                }
            });

            nextStepTv = (TextView) findViewById(R.id.next_step_tv);
            nextStepTv.setEnabled(false);
            nextStepTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    userPin = codeEt.getText().toString();

                    userPhone = userTelEt.getText().toString();

                    // The checks run in order: the code matches, the phone number is unchanged,
                    // then the code's age.
                    if (!userPin.equals(checkCodeStr)) {
                        Toast.makeText(activity, "验证码输错误", Toast.LENGTH_SHORT).show();
                    } else if (!phoneStr.equals(userPhone)) {
                        Toast.makeText(activity, "手机号与验证码不匹配", Toast.LENGTH_SHORT).show();
                    } else {
                        // 10 * 60 * 1000 = 600000 ms. A code requested at time T and submitted at
                        // T + 600001 is rejected, while at T + 600000 it is still accepted.
                        endTimeStamp = new Date().getTime();
                        //10分钟有效期
                        if ((endTimeStamp - startTimeStamp) > 10 * 60 * 1000) {
                            Toast.makeText(activity, "验证码已过期，请重新获取", Toast.LENGTH_SHORT).show();
                        } else {
                            bindPhoneAsy();
                        }
                    }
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
        if (StringUtils.isNotBlank(userTelEt.getText().toString()) && StringUtils.isNotBlank(codeEt.getText().toString())) {
            nextStepTv.setEnabled(true);
            nextStepTv.setTextColor(Color.parseColor("#ffffff"));
            nextStepTv.setBackgroundColor(getResources().getColor(R.color.btn_blue_press));
        } else {
            nextStepTv.setEnabled(false);
            nextStepTv.setTextColor(Color.parseColor("#80ffffff"));
            nextStepTv.setBackgroundColor(getResources().getColor(R.color.btn_blue_normal));
        }
    }


    /**
     * 生成四位验证码
     */
    public String getRandom() {
        // nextInt(9000) yields 0 to 8999, so adding 1000 gives 1000 to 9999 and the string always
        // has four digits; for example, x = 0 gives "1000" and x = 8999 gives "9999".
        int x = new SecureRandom().nextInt(9000);
        int randomCode = x + 1000;
        return String.valueOf(randomCode);
    }


    /**
     * 倒计时
     */
    public void clickGetPin() {
        jishi = 120;
        // Disabled during the countdown so further taps cannot start another Timer; the handler
        // enables it again on a 0 message.
        gainPinTV.setEnabled(false);
        timer = new Timer();
        // Fires at once and then every 1000 ms; the first message carries 120.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 需要做的事:发送消息
                handler.sendEmptyMessage(jishi--);
            }
        }, 0, 1000);// 1秒钟
    }


    @Override
    public void onDestroy() {
        // Stops the timer thread so it no longer posts to the handler once the activity is
        // destroyed; timer is still null if no code was ever requested.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }


    /**
     * 获取短信验证码
     */
    private void getCheckCodeAsy() {

        if (!NetWorkTools.isNetAvailable(activity)) {
            Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
        } else {
            // The code and its start time are fixed before the request is sent, and the countdown
            // starts without waiting for the server's reply.
            checkCodeStr = getRandom();

            startTimeStamp = new Date().getTime();

            clickGetPin();

            String url = "/sys/getCheckCode";
            RequestParams params = new RequestParams();
            params.add("phone", phoneStr);
            params.add("checkCode", checkCodeStr);

            HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {

                        //返回信息
                        ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));

                        // On success only the server message is shown and the countdown keeps
                        // running. On any other result, message 0 ends the countdown and enables
                        // the button again at once.
                        if (resInfo.getSuccess().equals("0")) {
                            Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                        } else {
                            handler.sendEmptyMessage(0);
                            Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    /**
     * 绑定手机号
     */
    private void bindPhoneAsy() {

        if (!NetWorkTools.isNetAvailable(activity)) {
            Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
        } else {
            String url = "/sys/bindPhone";
            RequestParams params = new RequestParams();
            // The userId comes from the shared Cache.userinfo. The number is phoneStr as captured
            // when the code was requested, which the next-step checks have confirmed still matches
            // the field.
            params.add("userId", Cache.userinfo.getUserId());
            params.add("phone", phoneStr);

            HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {

                        //返回信息
                        ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));

                        if (resInfo.getSuccess().equals("0")) {
                            Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                            // A new local Intent carries the number back to an activity that
                            // started this one for a result; the inherited intent field is left
                            // unchanged.
                            Intent intent = new Intent();
                            intent.putExtra("editValue", phoneStr);
                            setResult(RESULT_OK, intent);
                            activity.finish();
                        } else {
                            Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
