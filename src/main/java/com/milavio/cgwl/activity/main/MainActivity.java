/*
 * Hosts the five main tabs in one container. Each tab's fragment is created on its first selection
 * and afterwards only hidden and shown, so a tab keeps its state while this screen lives. The
 * screen also starts and binds CgwlService and listens for the "com.milavio.cgwl.update"
 * broadcast. Its dialog hands the download URL back to the service through the bound binder. The
 * receiver and the binding are set up in onCreate and released in onDestroy.
 */
package com.milavio.cgwl.activity.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.BaseActivity;
import com.milavio.cgwl.activity.business.BusFragment;
import com.milavio.cgwl.activity.card.CardFragment;
import com.milavio.cgwl.activity.college.ColFragment;
import com.milavio.cgwl.activity.dynamic.DynFragment;
import com.milavio.cgwl.activity.project.ProFragment;
import com.milavio.cgwl.service.CgwlService;

/**
 * The main screen: five tabs, one fragment each, and the update offer of CgwlService.
 */
public class MainActivity extends BaseActivity {

    /**
     * The position in this array is the tab index used by fragments, showTab and newTab, so
     * reordering it must be mirrored in newTab.
     */
    private int[] tabIds = {R.id.main_tab_dyn, R.id.main_tab_pro, R.id.main_tab_col, R.id.main_tab_bus, R.id.main_tab_card};
    private Fragment[] fragments = new Fragment[tabIds.length];
    /**
     * -1 means no tab has been shown yet, so the first showTab call has nothing to hide.
     */
    private int current = -1;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect.
     */
    private CgwlService.CgwlBinder binder;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (CgwlService.CgwlBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    // The service broadcasts when the server has a newer version.
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            final String updateUrl = data.getStringExtra("updateUrl");
            new AlertDialog.Builder(activity)
                    .setTitle("发现新版本 " + data.getStringExtra("verName"))
                    .setMessage(data.getStringExtra("updateInfo"))
                    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Depends on the binding having connected before the user confirms,
                            // since binder stays null until then.
                            binder.getService().addUpdate(updateUrl);
                        }
                    })
                    .setNegativeButton("以后再说", null)
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        for (int i = 0; i < tabIds.length; i++) {
            // Copies the loop index so each listener captures its own tab number.
            final int index = i;
            findViewById(tabIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTab(index);
                }
            });
        }
        showTab(0);

        registerReceiver(updateReceiver, new IntentFilter("com.milavio.cgwl.update"));
        intent = new Intent(activity, CgwlService.class);
        // The service is started as well as bound, so it keeps running after unbindService in
        // onDestroy until it stops itself.
        startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Hides the current tab's fragment, then shows or creates the chosen one in a single
     * transaction, and recolours the tab labels.
     */
    private void showTab(int index) {
        // Tapping the tab that is already shown does nothing.
        if (index == current) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (current >= 0) {
            ft.hide(fragments[current]);
        }
        // A fragment is created on first use and added rather than replaced, so hidden fragments
        // keep their views.
        if (fragments[index] == null) {
            fragments[index] = newTab(index);
            ft.add(R.id.main_content, fragments[index]);
        } else {
            ft.show(fragments[index]);
        }
        ft.commit();
        current = index;
        // The selected tab label turns blue and all the others turn grey.
        for (int i = 0; i < tabIds.length; i++) {
            ((TextView) findViewById(tabIds[i])).setTextColor(Color.parseColor(i == index ? "#028BE6" : "#888888"));
        }
    }

    /**
     * Maps a tab index to a new fragment; index 4 and any value outside 0 to 3 produce the card
     * fragment.
     */
    private Fragment newTab(int index) {
        switch (index) {
            case 0:
                return new DynFragment();
            case 1:
                return new ProFragment();
            case 2:
                return new ColFragment();
            case 3:
                return new BusFragment();
            default:
                return new CardFragment();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs the registerReceiver and bindService calls made in onCreate.
        unregisterReceiver(updateReceiver);
        unbindService(connection);
        super.onDestroy();
    }
}
