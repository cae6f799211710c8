/*
 * Shows account settings. It fills in the nickname and phone from Cache.userinfo, opens password
 * change or phone binding through itemOnclick, and handles logout. Logout sets the cached user id
 * to empty, removes the "SAVE_SETTING_USER" entry, opens LoginActivity and finishes this screen.
 * Phone binding is started for a result, and the value it returns replaces the phone shown.
 * activity and intent are fields inherited from BaseActivity.
 */
package com.milavio.cgwl.activity.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.BaseActivity;
import com.milavio.cgwl.activity.user.BindPhoneActivity;
import com.milavio.cgwl.activity.user.LoginActivity;
import com.milavio.cgwl.activity.user.UpdatePwdActivity;
import com.milavio.cgwl.utils.Cache;

public class SetActivity extends BaseActivity{

    private ImageView sysExit;

    private LinearLayout navBack;
    private TextView title;

    private TextView weiXin;

    private TextView userPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception while binding is printed and swallowed, which leaves the screen only
        // partly set up.
        try{
            setContentView(R.layout.card_acc_set);

            navBack = (LinearLayout) findViewById(R.id.nav_back);
            navBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.finish();
                }
            });

            title = (TextView) findViewById(R.id.nav_title);
            title.setText("设置");

            weiXin = (TextView) findViewById(R.id.wei_xin);
            weiXin.setText(Cache.userinfo.getNickname());

            userPhone = (TextView) findViewById(R.id.user_phone);
            userPhone.setText(Cache.userinfo.getUserTel());

            sysExit = (ImageView) findViewById(R.id.logout_btn);
            sysExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user id is cleared and the saved entry removed before LoginActivity
                    // starts and this screen finishes.
                    Cache.userinfo.setUserId("");
                    removeInitParams("SAVE_SETTING_USER");

                    intent = new Intent(activity, LoginActivity.class);
                    startActivity(intent);
                    activity.finish();
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void itemOnclick(View view) throws Exception{

        // Ids other than these two cases do nothing.
        switch (view.getId()){

            //修改密码
            case R.id.change_pwd_tr :
                intent = new Intent(activity,UpdatePwdActivity.class);
                startActivity(intent);
                break;
            //手机号
            case R.id.phone_tr :
                intent = new Intent(activity,BindPhoneActivity.class);
                // Only this launch expects a result; UpdatePwdActivity is started without one.
                startActivityForResult(intent,100);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than RESULT_CANCELED shows the "editValue" extra as the phone;
        // the request code is not checked.
        if(resultCode != RESULT_CANCELED){
            // If the result has no "editValue" extra, getStringExtra returns null and the phone
            // text is cleared; a null data intent throws here.
            userPhone.setText(data.getStringExtra("editValue"));
        }
    }
}
