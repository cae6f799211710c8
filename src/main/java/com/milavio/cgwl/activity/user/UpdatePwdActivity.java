/*
 * Lets a user set a new password by typing it twice and sending it to the server. Both fields
 * report to afterTextChanged, which enables the confirm view only while both contain text; tapping
 * it checks that the first entry is not blank and that the two match, then updatePwdAsy posts the
 * cached user's id with the new password. A success value of "0" shows the server message and
 * closes the screen, and any other value only shows the message.
 */
package com.milavio.cgwl.activity.user;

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
import com.milavio.cgwl.http.HttpUtil;
import com.milavio.cgwl.http.ProtocolHelper;
import com.milavio.cgwl.pojo.ResponseObject;
import com.milavio.cgwl.utils.Cache;
import com.milavio.cgwl.utils.NetWorkTools;
import com.milavio.cgwl.utils.StringUtils;

import org.apache.http.Header;

public class UpdatePwdActivity extends BaseActivity implements TextWatcher {
    private LinearLayout navBack;
    private TextView title;
    private EditText newPwdTv;
    private EditText newPwdAgainTv;
    private TextView btnOk;
    /**
     * Holds the first field's text from the latest confirm tap; updatePwdAsy sends this value, so
     * it has to be set before that call.
     */
    private String newPwdStr="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
        intent=getIntent();
        setContentView(R.layout.find_pwd);
        navBack=(LinearLayout)findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back only finishes this screen, returning to whichever screen started it.
                activity.finish();
            }
        });
        title=(TextView)findViewById(R.id.nav_title);
        title.setText("修改密码");

        newPwdTv=(EditText)findViewById(R.id.new_pwd);
        newPwdTv.addTextChangedListener(this);

        newPwdAgainTv=(EditText)findViewById(R.id.new_pwd_again);
        newPwdAgainTv.addTextChangedListener(this);

        btnOk=(TextView)findViewById(R.id.btn_ok);
        // Disabled until afterTextChanged sees non-blank text in both fields.
        btnOk.setEnabled(false);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPwdStr=newPwdTv.getText().toString();
                String newPwdAgainStr=newPwdAgainTv.getText().toString();
                // Checked again on tap, trimmed, before comparing the two entries; only a
                // non-blank matching pair reaches updatePwdAsy.
                if(StringUtils.isBlank(newPwdStr.trim())) {
                    Toast.makeText(activity, "新密码不能为空", Toast.LENGTH_LONG).show();
                }else if(!newPwdStr.equals(newPwdAgainStr)){
                    Toast.makeText(activity, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
                }else{
                    updatePwdAsy();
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
        // The same listener serves both fields, so each edit re-evaluates both and the button
        // stays enabled only while neither is blank.
        if(StringUtils.isNotBlank(newPwdTv.getText().toString())&&StringUtils.isNotBlank(newPwdAgainTv.getText().toString())) {
            btnOk.setEnabled(true);
            btnOk.setTextColor(Color.parseColor("#ffffff"));
            btnOk.setBackgroundColor(getResources().getColor(R.color.btn_blue_press));
        }else{
            btnOk.setEnabled(false);
            btnOk.setTextColor(Color.parseColor("#80ffffff"));
            btnOk.setBackgroundColor(getResources().getColor(R.color.btn_blue_normal));
        }
    }

    private void updatePwdAsy(){
        if (!NetWorkTools.isNetAvailable(activity)) {
            Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
        } else {
            String url = "/sys/modifyPwd";
            RequestParams params = new RequestParams();
            // The user id comes from the shared cache, so this relies on Cache.userinfo having
            // been filled before this screen is used.
            params.add("userId",Cache.userinfo.getUserId());
            params.add("passwordNew",newPwdStr);
            HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                        // A success value of "0" is the only case that closes the screen after
                        // showing the server message.
                        if (resInfo.getSuccess().equals("0")) {
                            Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                            activity.finish();
                        } else {
                            Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // A failed request shows the generic network error and leaves the screen open
                    // for another try.
                    Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();

                }
            });
        }

    }
}
