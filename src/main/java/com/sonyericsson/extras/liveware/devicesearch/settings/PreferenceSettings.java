/*
 * Keeps boolean settings in the app's default shared preferences behind the Settings interface.
 * The constructor is private, so instances come from getSettings, which fetches the default
 * preferences for the given context. Each method rejects a null key with IllegalArgumentException.
 */
package com.sonyericsson.extras.liveware.devicesearch.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * PreferenceSettings.
 *
 * Implements the Settings interface using the Android default shared
 * preferences database.
 */
public class PreferenceSettings implements Settings {
    
    /**
     * Backing store shared by every call on this instance; never null, since the constructor
     * rejects null.
     */
    private final SharedPreferences mPreferences;
    
    /**
     * PreferenceSettings.
     * 
     * @param context [IN] Android environment.
     * @return Settings
     * @throws IllegalArgumentException if parameter is null.
     */
    public static Settings getSettings(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        return new PreferenceSettings(
                PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Constructor with a parameter.
     * 
     * @param preference [IN] SharedPreferences
     * @throws IllegalArgumentException if parameter is null.
     */
    private PreferenceSettings(final SharedPreferences preference) {
        if (preference == null) {
            throw new IllegalArgumentException("preference is null");
        }
        mPreferences = preference;
    }


    @Override
    public boolean clearSetting(final String key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove(key);
        // apply() writes asynchronously, so true is returned before the change reaches disk, yet
        // later reads on these preferences already see it.
        editor.apply();
        return true;
    }

    @Override
    public boolean setBooleanSetting(final String key,
            final boolean value) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
        return true;
    }

    @Override
    public boolean getBooleanSetting(final String key, final boolean defaultValue) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        
        // Gives defaultValue when the key is absent, for example after clearSetting removed it.
        return mPreferences.getBoolean(key, defaultValue);
    }
}
