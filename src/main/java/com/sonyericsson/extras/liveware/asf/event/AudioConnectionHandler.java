/*
 * Treats a wired headset and wired headphones as two accessories, found by a fixed name on the
 * audio bearer. Each is added on its first plug-in with a connect-launch feature that starts
 * disabled. A plug-in connects the matching accessory. An unplug disconnects any of the two that
 * is marked connected.
 */
package com.sonyericsson.extras.liveware.asf.event;

import android.content.Context;
import android.content.Intent;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.SettingsImporter;
import com.sonyericsson.extras.liveware.utils.Dbg;
import com.sonyericsson.extras.liveware.utils.PackageUtils;

/**
 * Wired headsets and headphones, from the headset plug broadcast ("state" 1 plugged, 0 not;
 * "microphone" 1 for a headset).
 */
public class AudioConnectionHandler extends ConnectionHandler {

    static final String HEADSET_NAME = "Headset";

    static final String HEADPHONES_NAME = "Headphones";

    public static AudioConnectionHandler getNewHandler() {
        return new AudioConnectionHandler();
    }

    /**
     * The plug broadcast carries both directions; an unplug goes on to onDisconnectionEvent.
     */
    @Override
    public void onConnectionEvent(Context ctx, Intent intent) {
        // A missing state extra reads as 0, so the event is taken as an unplug.
        if (intent.getIntExtra("state", 0) != 1) {
            onDisconnectionEvent(ctx, intent);
            return;
        }
        // For example, state 1 with microphone 1 picks Headset, and state 1 with microphone 0
        // picks Headphones.
        boolean headset = intent.getIntExtra("microphone", 0) == 1;
        String name = headset ? HEADSET_NAME : HEADPHONES_NAME;
        Accessory acc = find(ctx, name);
        if (acc == null) {
            acc = new SettingsImporter(ctx).filteredAddAccessory(name, name,
                    "headset", Accessory.BEARER_AUDIO,
                    headset ? Accessory.TYPE_HEADSET_DEVICE : Accessory.TYPE_AUDIO_DEVICE,
                    false, true, false, connectLaunchFeatures(), null, null, null);
        }
        connect(ctx, acc);
    }

    @Override
    public void onDisconnectionEvent(Context ctx, Intent intent) {
        // Both names are checked because the unplug's microphone extra is never read.
        for (String name : new String[] {HEADSET_NAME, HEADPHONES_NAME}) {
            Accessory acc = find(ctx, name);
            if (acc != null && acc.isConnected()) {
                PackageUtils.handleDisconnect(ctx, acc);
            }
        }
    }

    /**
     * Returns the first accessory with this name on the audio bearer, or null when the manager
     * throws AccessoryException.
     */
    private static Accessory find(Context ctx, String name) {
        try {
            return AccessoryManager.getInstance(ctx)
                    .getAccessoriesByNameAndBearer(name, Accessory.BEARER_AUDIO).get(0);
        } catch (AccessoryManager.AccessoryException e) {
            if (Dbg.d()) {
                Dbg.d("No accessory " + name);
            }
            return null;
        }
    }
}
