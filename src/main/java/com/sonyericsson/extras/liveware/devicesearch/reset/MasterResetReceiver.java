/*
 * Listens for the master reset broadcast and, when it arrives, clears the stored very-first-time
 * device search setting through PreferenceSettings. Other broadcast actions are only logged, and
 * only when debug output is on.
 */
package com.sonyericsson.extras.liveware.devicesearch.reset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.extras.liveware.devicesearch.settings.PreferenceSettings;
import com.sonyericsson.extras.liveware.utils.Dbg;

/**
 * A receiver for master reset
 */
public class MasterResetReceiver extends BroadcastReceiver {
    private static final String LOG_PREFIX = "[MasterResetReceiver]";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "Receive broadcast intent:"+intent.getAction());
        }
        // getAction() may return null, so it is checked before equals; only this exact action
        // string leads to the reset.
        if (intent.getAction() != null
                && intent.getAction().equals("com.sonyericsson.settings.MASTERRESET")) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "Receive MASTERRESET");
            }
            handleMasterResetEvent(context);
        }
    }

    private void handleMasterResetEvent(final Context context) {
        // Clears just this one setting key.
        PreferenceSettings.getSettings(context)
                .clearSetting("very-first-time-search-device-setting");
    }

}
