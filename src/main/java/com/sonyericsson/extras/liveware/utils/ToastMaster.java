/*
 * Posts to the main looper, so code on any thread can raise a short toast showing the title and
 * body on separate lines.
 */
package com.sonyericsson.extras.liveware.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows the app's toasts, from any thread.
 */
public final class ToastMaster {

    private ToastMaster() {
    }

    public static void makeLWToast(final Context ctx, final String title, final String body) {
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(ctx, title + "\n" + body, Toast.LENGTH_SHORT).show());
    }
}
