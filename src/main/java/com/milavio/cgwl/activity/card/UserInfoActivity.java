/*
 * Shows the signed-in user's profile from Cache.userinfo and opens an editor for each row. When an
 * editor returns anything other than RESULT_CANCELED, the matching row is redrawn. The name,
 * phone, QQ and email rows re-read Cache.userinfo, so their editor is expected to have updated it
 * first. The label row instead takes its new value from the returned intent's "lableList" extra.
 * itemOnclick is a public method taking a View, which fits it for use as an onClick target named
 * in the layout.
 */
package com.milavio.cgwl.activity.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.BaseActivity;
import com.milavio.cgwl.utils.Cache;
import com.milavio.cgwl.utils.ReadProperties;
import com.milavio.cgwl.views.CircleImageView;

import java.util.ArrayList;

/**
 * 个人信息
 */
public class UserInfoActivity extends BaseActivity {

    // HeadView
    private LinearLayout navBack;
    private TextView title;// 标题

    // UserInfoView 控件
    private CircleImageView userHead;//头像
    private TextView userName;//姓名
    private TextView userPhone;//手机号
    private TextView userQq;//QQ号码
    private TextView userEmail;//电子邮箱
    private TextView userLable;//个人标签

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // All view setup sits in one try, so an exception from the cached user or a field
            // stops setup at that row and is only logged; later rows stay unset.
            setContentView(R.layout.card_user_info);
            // 标题区域
            navBack = (LinearLayout) findViewById(R.id.nav_back);
            navBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
            title = (TextView) findViewById(R.id.nav_title);
            title.setText("个人信息");

            userHead = (CircleImageView) findViewById(R.id.user_head);
            String headUrl = Cache.userinfo.getManPhoto();
            if (!headUrl.contains("http://wx.")) {
                headUrl = ReadProperties.getPropertyByStr("server.url.img") + headUrl;
            }
            ImageLoader.getInstance().displayImage(headUrl, userHead);

            userName = (TextView) findViewById(R.id.user_name);
            userName.setText(Cache.userinfo.getUserName());
            userPhone = (TextView) findViewById(R.id.user_phone);
            userPhone.setText(Cache.userinfo.getUserTel());
            userQq = (TextView) findViewById(R.id.user_qq);
            userQq.setText(Cache.userinfo.getUserQq());
            userEmail = (TextView) findViewById(R.id.user_email);
            userEmail.setText(Cache.userinfo.getUserEmail());
            userLable = (TextView) findViewById(R.id.user_lable);
            // personTagNames is ";"-joined, e.g. "企业家;工程师"; shown space-separated.
            userLable.setText(Cache.userinfo.getPersonTagNames().replace(";", " ").trim());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request codes 100 to 104 match the result codes UserEditActivity (100-103) and
     * UserLableActivity (104) set on success.
     */
    public void itemOnclick(View view) throws Exception {
        // Each edit row passes a tag naming the field plus the row's current text as the starting
        // value. The inherited intent field is overwritten on every click.
        switch (view.getId()) {
            case R.id.user_name_tr:
                intent = new Intent(activity, UserEditActivity.class);
                intent.putExtra("editTag", "NAME");
                intent.putExtra("editText", userName.getText().toString());
                startActivityForResult(intent, 100);
                break;
            case R.id.user_phone_tr:
                intent = new Intent(activity, UserEditActivity.class);
                intent.putExtra("editTag", "PHONE");
                intent.putExtra("editText", userPhone.getText().toString());
                startActivityForResult(intent, 101);
                break;
            case R.id.user_qq_tr:
                intent = new Intent(activity, UserEditActivity.class);
                intent.putExtra("editTag", "QQ");
                intent.putExtra("editText", userQq.getText().toString());
                startActivityForResult(intent, 102);
                break;
            case R.id.user_email_tr:
                intent = new Intent(activity, UserEditActivity.class);
                intent.putExtra("editTag", "MAIL");
                intent.putExtra("editText", userEmail.getText().toString());
                startActivityForResult(intent, 103);
                break;
            case R.id.user_lable_tr:
                intent = new Intent(activity, UserLableActivity.class);
                startActivityForResult(intent, 104);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Backing out of an editor gives RESULT_CANCELED, so only a finished edit refreshes a row.
        // Any other result code passes this check, and the row is then chosen by request code.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 100:
                    userName.setText(Cache.userinfo.getUserName());
                    break;
                case 101:
                    userPhone.setText(Cache.userinfo.getUserTel());
                    break;
                case 102:
                    userQq.setText(Cache.userinfo.getUserQq());
                    break;
                case 103:
                    userEmail.setText(Cache.userinfo.getUserEmail());
                    break;
                case 104:
                    // Rebuilds the labels from the returned list, joined by single spaces to match
                    // the form onCreate derives from the ";"-joined cache string. For example,
                    // ["企业家", "工程师"] gives "企业家 工程师".
                    ArrayList<String> lableList = data.getStringArrayListExtra("lableList");
                    String lables = "";
                    for (String lable : lableList) {
                        lables += lable + " ";
                    }
                    userLable.setText(lables.trim());
                    break;
                default:
                    break;
            }
        }
    }
}
