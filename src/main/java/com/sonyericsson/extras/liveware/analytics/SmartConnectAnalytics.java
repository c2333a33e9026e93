/*
 * Stand-in for the analytics service, which is not part of this app: it logs each event.
 */
package com.sonyericsson.extras.liveware.analytics;

import android.content.Context;

import com.sonyericsson.extras.liveware.utils.Dbg;

public final class SmartConnectAnalytics {

    private SmartConnectAnalytics() {
    }

    public static void trackSearchPageTracking(Context ctx, String page, String action) {
        if (Dbg.d()) {
            Dbg.d("Analytics: " + page + " / " + action);
        }
    }
}
