package com.sonyericsson.extras.liveware.devicesearch;

/**
 * The Constants for DeviceSearchPage
 */
public class Constants {

    public static final String DMS_AUTHORITY = "com.sonymobile.dlna.provider.cds";

    /**
     * These are compile-time constants, so any branch on a false flag is dropped when compiling.
     * ASSERTION_ENABLED gates the "sequence is illegal" checks in AbstractBaseAsyncSearchAccessor.
     */
    public interface Config {
        /**
         * The tag for logging.
         */
        public static final String TAG = "DeviceSearchPage";

        /**
         * The flag to enable debug logging.
         */
        public static final boolean DEBUG_ENABLED = false;

        /**
         * The flag to enable assertion.
         */
        public static final boolean ASSERTION_ENABLED = true;

        /**
         * The flag to force turn on WiFi.
         */
        public static final boolean FORCE_TURN_ON_ENABLED = true;
    }

    public static final String WIFISETTINGS = "com.android.settings.wifi.WifiSettings";

    /**
     * The '$' marks a nested class inside Settings. This is the binary class name form that
     * component lookups expect.
     */
    public static final String WIFISETTINGS_ACTIVITY = "com.android.settings." +
        "Settings$WifiSettingsActivity";

    public static final String PLAYANYWHERE = "com.sonymobile.playanywhere";

    public static final String SETTINGS = "com.android.settings";
}
