package com.sonyericsson.extras.liveware.asf.event;

import android.content.Context;
import android.content.Intent;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.utils.AccessoryUtils;
import com.sonyericsson.extras.liveware.utils.PackageUtils;

import java.util.ArrayList;
import java.util.List;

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
     * The features of an accessory that a handler adds: connect launch, off until the user sets
     * it up.
     */
    protected static List<Feature> connectLaunchFeatures() {
        List<Feature> features = new ArrayList<Feature>();
        Feature launch = new Feature(Feature.FEATURE_APPLAUNCH, null, null,
                "com.sonyericsson.extras.ATTACHED", Feature.APPSELECTION_NEVER, null);
        launch.setState(Feature.STATE_DISABLED);
        features.add(launch);
        return features;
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
