package com.sonyericsson.extras.liveware.asf.event;

import android.content.Context;
import android.content.Intent;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.utils.AccessoryUtils;
import com.sonyericsson.extras.liveware.utils.PackageUtils;

/**
 * The shape of the connection handlers: a handler takes a bearer's connect and disconnect
 * broadcasts, and at start-up the sticky broadcast that tells what is connected already.
 */
public abstract class ConnectionHandler {

    public abstract void onConnectionEvent(Context ctx, Intent intent);

    public abstract void onDisconnectionEvent(Context ctx, Intent intent);

    /**
     * Handles a sticky broadcast read at start-up like the broadcast itself.
     */
    public void onStartup(Context ctx, Intent intent) {
        onConnectionEvent(ctx, intent);
    }

    /**
     * Marks the accessory connected, then shows its install message or launches its app.
     */
    protected static void connect(Context ctx, Accessory acc) {
        AccessoryUtils.setConnected(ctx, acc, true);
        if (acc.hasFeature(Feature.FEATURE_APPLAUNCH)
                && !AccessoryUtils.attachUi(ctx, acc, Feature.FEATURE_APPLAUNCH, false, false)) {
            PackageUtils.launchApp(ctx, acc);
        }
    }
}
