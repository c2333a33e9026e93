/*
 * An empty receiver that ignores every broadcast it gets, including boot events.
 */
package com.sonyericsson.extras.liveware.asf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        // Do nothing.
    }
}
