package com.sonyericsson.extras.liveware.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.sonyericsson.extras.liveware.R;

import java.util.Locale;

/**
 * Helpers shared by the app's screens.
 */
public final class UIUtils {

    private UIUtils() {
    }

    /**
     * Sets the app's theme; call before the activity creates its views.
     */
    public static void setDefaultTheme(Activity activity) {
        activity.setTheme(android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
    }

    public static boolean isLDPI(Context ctx) {
        return ctx.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_LOW;
    }

    /**
     * A dialog that asks whether to remove the accessory; confirming runs onRemove.
     */
    public static Dialog createRemoveDialog(Activity activity, final Runnable onRemove) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.remove_accessory)
                .setMessage(R.string.remove_accessory_confirm)
                .setPositiveButton(R.string.remove, (dialog, which) -> onRemove.run())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Lays the dialog out in the direction of the current locale.
     */
    public static void applyRTL(Dialog dialog) {
        if (dialog != null && dialog.getWindow() != null) {
            applyDirectionality(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Lays the activity's view out in the direction of the current locale.
     */
    public static void applyRTL(Activity activity, View view) {
        applyDirectionality(view);
    }

    public static void applyDirectionality(View view) {
        view.setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()));
    }

    public static void setTitle(Activity activity, String title) {
        activity.setTitle(title);
    }
}
