/*
 * Handles the WeChat SDK's callback intents. Both the first intent and any later one go to
 * handleIntent, which dispatches to onReq or onResp. An intent the SDK does not handle, any
 * request and every response close the screen at once. Only a successful authorization response
 * leaves its code in LoginActivity's static WX_CODE before closing.
 */
package com.milavio.cgwl.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.milavio.cgwl.activity.BaseActivity;
import com.milavio.cgwl.activity.user.LoginActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信回调: 收到授权结果后把 code 交给 LoginActivity (其 onResume 继续 wxLogingAsy), 然后立即关闭.
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI iwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        if (!iwxapi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // setIntent makes later getIntent calls return this intent instead of the one the activity
        // was started with.
        setIntent(newIntent);
        if (!iwxapi.handleIntent(newIntent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a zero error code on an authorization response stores the code; a cancelled or
        // failed one leaves WX_CODE as it was.
        if (resp.errCode == 0 && resp instanceof SendAuth.Resp) {
            LoginActivity.WX_CODE = ((SendAuth.Resp) resp).code;
        }
        finish();
    }
}
