/*
 * Builds a market details URI for the package and starts it in a new task. When no app can handle
 * the URI, the failure is only logged.
 */
package com.sonyericsson.extras.liveware.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an app's page in the app store.
 */
public final class MarketUtils {

    private MarketUtils() {
    }

    public static void launchInfo(Context ctx, String packageName) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // The new-task flag lets callers pass a context that is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Dbg.e("No app store for " + packageName);
        }
    }
}
