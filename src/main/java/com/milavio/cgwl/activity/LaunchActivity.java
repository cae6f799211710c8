/*
 * Shows the launch image during a short fade, then opens the login screen or the main screen
 * depending on whether a saved user was loaded into Cache.userinfo. The choice is made only when
 * the fade ends.
 */
package com.milavio.cgwl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.main.MainActivity;
import com.milavio.cgwl.activity.user.LoginActivity;
import com.milavio.cgwl.utils.Cache;

public class LaunchActivity extends BaseActivity {

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.launch);
            imageView = (ImageView)this.findViewById(R.id.launch);
            imageView.setBackgroundResource(R.mipmap.launch);
            delay();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void delay(){
        // Opacity goes from 0.8 to 1.0 over 2000 ms, so the launch screen stays up for about two
        // seconds.
        AlphaAnimation aa = new AlphaAnimation(0.8f,1.0f);
        aa.setDuration(2000);

        imageView.startAnimation(aa);
            aa.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // A null or empty userId means no saved login was loaded at startup, so the user
                // must sign in; any other value goes straight to the main screen.
                if(Cache.userinfo.getUserId() == null || Cache.userinfo.getUserId().equals("")) {
                    intent = new Intent(activity, LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(activity, MainActivity.class);
                    startActivity(intent);
                }
                // Finishing here keeps the launch screen out of the back stack, so Back on the
                // next screen does not return to it.
                activity.finish();
            }
        });
    }

}
