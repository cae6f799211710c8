/*
 * Edits a single story field of the signed-in user's card and returns the saved value to the
 * screen that opened it. The "editTag" extra picks the field: it sets the title, whether the old
 * text is prefilled, which request parameter carries the text, and which result code is returned.
 * A TextWatcher keeps the save button enabled only while the text is not blank. Saving posts to
 * "/myData/updateMyStory" with the cached user id. When the server answers with success "0", the
 * activity finishes with result codes 100–104, which match the request codes used by
 * StoryListActivity.itemOnclick.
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

import java.io.Serializable;

import org.apache.http.Header;

public class StoryEditActivity extends BaseActivity {

    private LinearLayout navBack;
    private TextView title;
    private EditText editText;
    private LinearLayout navSave;
    /**
     * Field selector from the "editTag" extra; later read by saveDataAsy and the success handler,
     * so it must not change after onCreate.
     */
    private String editTag = "";
    /**
     * Current text sent to the server; seeded from the "editText" extra and overwritten by the
     * watcher after each edit.
     */
    private String editString = "";

    /**
     * Turns the save button on or off after every change, so an empty or whitespace-only value can
     * never be submitted.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
            // Reads the whole field rather than the Editable argument; the two hold the same text
            // here, and editString stays in step with what the user sees.
            editString = editText.getText().toString();

            if (StringUtils.isNotBlank(editString)) {
                // The first child of navSave is the icon: "nav_submit_b" is shown when enabled and
                // "nav_submit_a" when disabled.
                navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_submit_b);
                navSave.setEnabled(true);
            } else {
                navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_submit_a);
                navSave.setEnabled(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_story_edit);
        navBack = (LinearLayout) findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        title = (TextView) findViewById(R.id.nav_title);
        editText = (EditText) findViewById(R.id.story_edit_value);

        navSave = (LinearLayout) findViewById(R.id.nav_save);
        // Starts disabled; because the prefilled text below is set before the watcher is attached,
        // save stays off until the user makes an edit.
        navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_submit_a);
        navSave.setEnabled(false);
        navSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDataAsy();
            }
        });

        // The caller must supply "editTag"; a missing extra is null, and the equals calls below
        // would throw.
        editTag = getIntent().getStringExtra("editTag");
        // A missing "editText" becomes "" so that a later save never sends null.
        editString = getIntent().getStringExtra("editText") == null ? "" : getIntent().getStringExtra("editText");

        // Only GRJJ, ZZSY and ZLGS prefill the old text; SYGX and YXZS start empty, and
        // StoryListActivity passes no text for them.
        if (editTag.equals("GRJJ")) {
            title.setText("个人简介");
            editText.setText(editString);
        } else if (editTag.equals("ZZSY")) {
            title.setText("专注事业");
            editText.setText(editString);
        } else if (editTag.equals("SYGX")) {
            title.setText("商业关系");
        } else if (editTag.equals("YXZS")) {
            title.setText("影响指数");
        } else if (editTag.equals("ZLGS")) {
            title.setText("战略故事");
            editText.setText(editString);
        }

        // Attached after the prefill so the programmatic setText calls do not fire
        // afterTextChanged.
        editText.addTextChangedListener(mTextWatcher);

    }

    private void saveDataAsy() {
        // Checks connectivity before building the request; when offline only a toast is shown and
        // nothing is sent.
        if (!NetWorkTools.isNetAvailable(activity)) {
            Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
        } else {
            String url = "/myData/updateMyStory";
            RequestParams params = new RequestParams();
            params.add("userId", Cache.userinfo.getUserId());

            // Maps tag to server field, e.g. GRJJ→myStory, SYGX→busiRelation; an unknown tag sends
            // only userId.
            if (editTag.equals("GRJJ")) {
                params.add("myStory", editString);
            } else if (editTag.equals("ZZSY")) {
                params.add("majorCareer", editString);
            } else if (editTag.equals("SYGX")) {
                params.add("busiRelation", editString);
            } else if (editTag.equals("YXZS")) {
                params.add("affectNum", editString);
            } else if (editTag.equals("ZLGS")) {
                params.add("strategyStory", editString);
            }

            HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        ResponseObject resInfo = ProtocolHelper.parserRes(
                                new String(bytes));

                        // The protocol marks success with the string "0"; any other value shows
                        // the server's message and keeps the screen open.
                        if (resInfo.getSuccess().equals("0")) {
                            Intent intent = new Intent();
                            intent.setClass(activity, UserInfoActivity.class);
                            intent.putExtra("editValue", editString);

                            // The result codes are GRJJ 100, ZZSY 101, SYGX 102, YXZS 103 and ZLGS
                            // 104; an unrecognised tag sets no result and does not finish.
                            if (editTag.equals("GRJJ")) {
                                setResult(100, intent);
                                finish();
                            } else if (editTag.equals("ZZSY")) {
                                setResult(101, intent);
                                finish();
                            } else if (editTag.equals("SYGX")) {
                                // For the list-type fields the server's data map is returned as
                                // "map", and the caller appends it to its list.
                                intent.putExtra("map",(Serializable)resInfo.getData());
                                setResult(102, intent);
                                finish();
                            } else if (editTag.equals("YXZS")) {
                                intent.putExtra("map",(Serializable)resInfo.getData());
                                setResult(103, intent);
                                finish();
                            } else if (editTag.equals("ZLGS")) {
                                setResult(104, intent);
                                finish();
                            }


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
