/*
 * Posts and removes the setup notice for an accessory. showConnectionNotification makes sure the
 * low-importance channel exists, then posts a notice whose tap opens this app's START_ACCY_VIEW
 * screen with the accessory id. hideConnectionNotification cancels the notice by that same id.
 */
package com.sonyericsson.extras.liveware.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.accessory.Accessory;

/**
 * The notice that tells the user an accessory can be set up. Its tap opens the accessory screen.
 * The accessory id is the notice's id, so each accessory has at most one.
 */
public final class NotificationUtils {

    private static final String CHANNEL_ID = "accessories";

    private NotificationUtils() {
    }

    public static void showConnectionNotification(Context ctx, Accessory accy) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The channel is created again on each post. For an existing id, the platform keeps the
        // channel's importance.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                ctx.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
        Intent i = new Intent("com.sonyericsson.extras.liveware.START_ACCY_VIEW");
        // Restricting the action to this app's package keeps another app's activity from answering
        // the tap.
        i.setPackage(ctx.getPackageName());
        i.putExtra("com.sonyericsson.extras.liveware.extra.accessory", accy.getId());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The accessory id is also the request code. With FLAG_UPDATE_CURRENT, posting again for
        // the same accessory updates its single pending intent instead of adding a second one.
        PendingIntent pi = PendingIntent.getActivity(ctx, accy.getId(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the notice once the user taps it.
        Notification n = new Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.accy_generic_extra)
                .setContentTitle(accy.getUserDefName())
                .setContentText(ctx.getString(R.string.notification_setup_text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        nm.notify(accy.getId(), n);
    }

    public static void hideConnectionNotification(Context ctx, Accessory accy) {
        ctx.getSystemService(NotificationManager.class).cancel(accy.getId());
    }
}
