/*
 * Edits one text field of the user's organization, chosen by the editTag extra: ORG_NAME,
 * ORG_DESC, ORG_NET or ORG_EMAIL. The tag sets the title, picks the request parameter, and decides
 * which cached field and result code are used. The save button stays disabled until the input is
 * not blank. Saving posts to /sys/userUpdate and, on a success code of "0", writes the server's
 * value into Cache.userinfo, sets a result from 100 to 103 and finishes, so the caller refreshes
 * from the cache.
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
 * 修改用户信息
 */
public class UserOrgEditActivity extends BaseActivity {

    // HeadView
    private LinearLayout navBack;
    private TextView title;// 标题
    private LinearLayout navSave;

    private String editTag = "";
    private String editString = "";
    // ContentView 控件
    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_org_edit);
        navBack = (LinearLayout) findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {// 返回按钮
            public void onClick(View v) {
                activity.finish();
            }
        });
        title = (TextView) findViewById(R.id.nav_title);
        editText = (EditText) findViewById(R.id.org_edit_value);
        navSave = (LinearLayout) findViewById(R.id.nav_save);
        // The save button starts grey and disabled because the input starts empty; mTextWatcher
        // switches it on and off.
        navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_submit_a);
        navSave.setEnabled(false);
        navSave.setOnClickListener(new View.OnClickListener() {// 保存
            @Override
            public void onClick(View v) {
                saveDataAsy(); //保存 提交
            }
        });
        // 初始化数据
        intent = getIntent();
        // The tag is expected to be one of the four values. Any other value keeps the layout's
        // title and, on save, posts only the user id and never finishes.
        editTag = intent.getStringExtra("editTag");
        if (editTag.equals("ORG_NAME")) {
            title.setText("组织名称");
        } else if (editTag.equals("ORG_DESC")) {
            title.setText("机构简介");
        } else if (editTag.equals("ORG_NET")) {
            title.setText("企业官网");
        } else if (editTag.equals("ORG_EMAIL")) {
            title.setText("电子邮箱");
        }
        editText.addTextChangedListener(mTextWatcher);
    }

    /**
     * 输入框状态监听
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every change. A value that is not blank (per StringUtils.isNotBlank) shows
            // the active icon and enables save, while a blank or empty value greys it out again.
            // editString therefore always holds the last text typed, which saveDataAsy sends.
            editString = editText.getText().toString();
            if (StringUtils.isNotBlank(editString)) {
                navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_submit_b);
                navSave.setEnabled(true);
            } else {
                navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_submit_a);
                navSave.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    // 保存数据
    private void saveDataAsy() {
        boolean connect = NetWorkTools.isNetAvailable(activity);
        if (connect == false)
            Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
        else {
            String url = "/sys/userUpdate";
            RequestParams params = new RequestParams();
            params.add("userId", Cache.userinfo.getUserId());
            // Maps the tag to the server's parameter name: ORG_NAME to orgName, ORG_DESC to
            // orgDesc, ORG_NET to orgNetAddr, ORG_EMAIL to orgEmail.
            if (editTag.equals("ORG_NAME"))
                params.add("orgName", editString);
            else if (editTag.equals("ORG_DESC"))
                params.add("orgDesc", editString);
            else if (editTag.equals("ORG_NET"))
                params.add("orgNetAddr", editString);
            else if (editTag.equals("ORG_EMAIL"))
                params.add("orgEmail", editString);

            HttpUtil.post(url, params, new AsyncHttpResponseHandler() {// 异步回调
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        ResponseObject resInfo = ProtocolHelper.parserRes(new String(
                                responseBody));
                        if (resInfo.getSuccess().equals("0")) {
                            // The result Intent carries no data; the caller reads the new value
                            // from Cache.userinfo, so the cache is written before finish.
                            Intent resultIntent = new Intent();
                            resultIntent.setClass(activity, UserOrgAcitivity.class);
                            if (editTag.equals("ORG_NAME")) {
                                Cache.userinfo.setOrgName(StringUtils.toString(resInfo.getData().get("orgName")));
                                // Result codes equal the caller's request codes 100 to 103 and are
                                // never RESULT_CANCELED, which is the value the caller filters
                                // out.
                                UserOrgEditActivity.this.setResult(100, resultIntent);
                                UserOrgEditActivity.this.finish();
                            } else if (editTag.equals("ORG_DESC")) {
                                Cache.userinfo.setOrgDesc(StringUtils.toString(resInfo.getData().get("orgDesc")));
                                UserOrgEditActivity.this.setResult(101, resultIntent);
                                UserOrgEditActivity.this.finish();
                            } else if (editTag.equals("ORG_NET")) {
                                Cache.userinfo.setOrgNetAddr(StringUtils.toString(resInfo.getData().get("orgNetAddr")));
                                UserOrgEditActivity.this.setResult(102, resultIntent);
                                UserOrgEditActivity.this.finish();
                            } else if (editTag.equals("ORG_EMAIL")) {
                                Cache.userinfo.setOrgEmail(StringUtils.toString(resInfo.getData().get("orgEmail")));
                                UserOrgEditActivity.this.setResult(103, resultIntent);
                                UserOrgEditActivity.this.finish();
                            }
                        } else
                            Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse error shows the network toast and keeps the screen open, so the
                        // user can save again.
                        Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
