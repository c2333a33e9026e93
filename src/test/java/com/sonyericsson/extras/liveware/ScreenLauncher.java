/*
 * Builds an intent from system properties and drives the named activity through Robolectric's
 * lifecycle. It then lets queued main-thread work finish and renders the window's decor view into
 * a bitmap saved as a PNG. Last, it prints the title and every visible non-empty text found by a
 * depth-first walk of the view tree.
 */
package com.sonyericsson.extras.liveware;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts one screen of the app the way a phone would: the application starts, then the activity
 * gets its intent. Writes target/screen.png and prints the texts shown. Not part of the test run:
 * mvn test -Dtest=ScreenLauncher -Dscreen=CLASS [-Daction=ACTION] [-Dextras=KEY=VALUE,...]
 * (a value of digits is passed as an int).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        String screen = System.getProperty("screen",
                "com.sonyericsson.extras.liveware.ui.AccessoryActivity");
        // With no action property the intent is made with a null action, so only the class name
        // set below picks the activity.
        Intent intent = new Intent(System.getProperty("action"));
        intent.setClassName(RuntimeEnvironment.getApplication(), screen);
        // An absent property splits into one empty string, and a pair with no '=' or nothing
        // before it has eq of -1 or 0, so both are skipped. The value is everything after the
        // first '=', so "count=3,tag=a=b" puts int 3 under count and the string "a=b" under tag.
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                if (value.matches("-?\\d+")) {
                    intent.putExtra(pair.substring(0, eq), Integer.parseInt(value));
                } else {
                    intent.putExtra(pair.substring(0, eq), value);
                }
            }
        }
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(screen), intent).setup().get();
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out by setup() and the idle above; a zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen + (activity.isFinishing() ? " (finished)" : ""));
        System.out.println("Title: " + activity.getTitle());
        printTexts(decor);
    }

    /**
     * Skips a view that is not VISIBLE together with its whole subtree, and prints a parent before
     * its children in index order, so output follows the view hierarchy.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
