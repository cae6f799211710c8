/*
 * Shows a fixed-title page whose single picture is fetched by the shared ImageLoader from a fixed
 * path under the server.url property.
 */
package com.milavio.cgwl.activity.dynamic;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.BaseActivity;
import com.milavio.cgwl.utils.ReadProperties;

/**
 * The page behind the feed's banner row: the banner picture, loaded over the placeholder in the
 * layout.
 */
public class DynBannerActivity extends BaseActivity {

    private LinearLayout navBack;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dyn_banner);
        navBack = (LinearLayout) findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        title = (TextView) findViewById(R.id.nav_title);
        title.setText("主题动态");

        ImageView bannerImg = (ImageView) findViewById(R.id.dyn_banner_img);
        // The path never varies, so every visit shows the same file. ImageLoader fetches it in the
        // background and sets it on the view once it has loaded.
        ImageLoader.getInstance().displayImage(ReadProperties.getPropertyByStr("server.url") + "/banner/android/dyn_banner_1.jpg", bannerImg);
    }
}
