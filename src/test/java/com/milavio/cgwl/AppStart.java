/*
 * Launches the app's first activity under Robolectric with a StubServer running, and follows the
 * chain of started activities for at most four screens. For each screen it prints the class name
 * and every visible non-empty text, and saves a 480 by 800 PNG named after the class under
 * target/. The server is stopped whatever the outcome.
 */
package com.milavio.cgwl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milavio.cgwl.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

/**
 * The app's start on its host here, Robolectric: the launcher activity with the backend replacement
 * running. Prints each screen it reaches with its visible texts and saves a PNG of it under target/.
 * Run with the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Activity screen = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            // Each pass shows the current screen, then advances the main looper by three seconds
            // of virtual time so delayed starts and posted work can run. It then builds the
            // activity the screen started, if any; a screen that starts none ends the loop.
            for (int i = 0; screen != null && i < 4; i++) {
                show(screen);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                Intent next = shadowOf(screen).getNextStartedActivity();
                screen = null;
                if (next != null) {
                    // The component holds the class name; asSubclass throws if that class is not
                    // an Activity.
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    screen = Robolectric.buildActivity(cls, next).setup().get();
                    // Fifty idle passes with 20 ms real sleeps, about one second, let background
                    // requests answer and post their results before the next screen is shown.
                    for (int k = 0; k < 50; k++) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(20);
                    }
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void show(Activity screen) throws Exception {
        String name = screen.getClass().getSimpleName();
        System.out.println("== " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // A fixed 480 by 800 pixel measure and layout gives the picture a set size whatever the
        // window had.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; the stream cannot be opened if
        // target/ does not exist there.
        File png = new File("target/" + name + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("   picture: " + png.getPath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
