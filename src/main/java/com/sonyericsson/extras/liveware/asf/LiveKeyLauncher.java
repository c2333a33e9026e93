package com.sonyericsson.extras.liveware.asf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.sonyericsson.extras.liveware.utils.Dbg;

/**
 * Delivers an accessory's app-key presses to the app that handles them.
 */
public final class LiveKeyLauncher {

    private static final long SCREEN_ON_MILLIS = 5000;

    private LiveKeyLauncher() {
    }

    /**
     * Sends the key event to the app's component as the app-key intent, with the event in
     * Intent.EXTRA_KEY_EVENT: the key id is its key code, action 0 down and 1 up.
     *
     * @return true if the component took the intent
     */
    public static boolean sendLiveKeyEvent(Context ctx, ComponentName component, int id,
            int action, long timestamp) {
        Intent i = new Intent("com.sonyericsson.extras.livekey");
        i.setComponent(component);
        i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(timestamp, timestamp, action, id, 0));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (ctx.getPackageManager().resolveActivity(i, 0) == null) {
            return false;
        }
        try {
            ctx.startActivity(i);
            return true;
        } catch (RuntimeException e) {
            Dbg.e("Could not send key to " + component, e);
            return false;
        }
    }

    /**
     * Turns the screen on for a few seconds.
     */
    @SuppressWarnings("deprecation")
    public static void lightUpScreen(Context ctx) {
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "accessories:key").acquire(SCREEN_ON_MILLIS);
    }
}
