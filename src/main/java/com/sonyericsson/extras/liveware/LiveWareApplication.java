package com.sonyericsson.extras.liveware;

import android.app.Application;
import android.content.SharedPreferences;

import com.sonyericsson.extras.liveware.accessory.SettingsImporter;
import com.sonyericsson.extras.liveware.settings.CustomizationManager;
import com.sonyericsson.extras.liveware.utils.AccessoryUtils;

/**
 * Starts the accessory core when the app's process starts.
 */
public class LiveWareApplication extends Application {

    /**
     * Kept in "preload_prefs", which the provider clears when it rebuilds its tables.
     */
    private static final String PREF_PREDEFINED_IMPORTED = "predefined_imported";

    @Override
    public void onCreate() {
        super.onCreate();
        SettingsImporter.initTestBcfFlag(this);
        // The first query opens the store, so a rebuild has cleared the flag before it is read.
        AccessoryUtils.clearConnected(this);
        SharedPreferences prefs = getSharedPreferences("preload_prefs", MODE_PRIVATE);
        if (!prefs.getBoolean(PREF_PREDEFINED_IMPORTED, false)) {
            new SettingsImporter(this).importPredefinedAccessories();
            prefs.edit().putBoolean(PREF_PREDEFINED_IMPORTED, true).commit();
        }
        AccessoryUtils.migrateLiveViewSettings(this);
        CustomizationManager.getInstance(this).updateCustomizations();
        AccessoryUtils.updateUnmodifiedUserdefinedNames(this, getResources());
        AccessoryUtils.checkAlreadyConnected(this);
    }
}
