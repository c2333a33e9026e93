package com.sonyericsson.extras.liveware.devicesearch.settings;

/**
 * Settings.
 *
 * Interface defining the common settings functionality.
 */
public interface Settings {
    
    /**
     * Key of the setting for the very first device search.
     */
    public static final String VERY_FIRST_TIME_SEARCH_DEVICE_SETTING
    = "very-first-time-search-device-setting";
    
    /**
     * Clear setting
     *
     * @param key
     *            Key to clear.
     * @return true if clear completed, otherwise false.
     */
    boolean clearSetting(final String key);

    /**
     * Set boolean settings.
     *
     * @param key
     *            Key to set.
     * @param value
     *            Value to set.
     * @return true if set completed, otherwise false.
     */
    boolean setBooleanSetting(final String key, final boolean value);

    /**
     * Get boolean setting.
     *
     * @param key
     *            Key to get.
     * @param defaultValue
     *            Default value (returned if key not found).
     * @return Set value or default value.
     */
    boolean getBooleanSetting(final String key, final boolean defaultValue);
}
