package com.milavio.cgwl.activity.business;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.BaseActivity;

import java.util.Map;

/**
 * A web entry of the BOSS tab. The Bundle extra "MAP" is one /thirdApp/getList entry: the page at
 * its appUrl is shown, titled with its appName.
 */
public class BusWebActivity extends BaseActivity {

    private LinearLayout navBack;
    private TextView title;
    private WebView webView;
    private Map map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.bus_web);
            map = (Map) getIntent().getExtras().getSerializable("MAP");

            navBack = (LinearLayout) findViewById(R.id.nav_back);
            navBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
            title = (TextView) findViewById(R.id.nav_title);
            title.setText((String) map.get("appName"));

            webView = (WebView) findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            // Links open inside this view instead of the browser.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl((String) map.get("appUrl"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
