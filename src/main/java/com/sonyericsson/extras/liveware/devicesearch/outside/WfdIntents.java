package com.sonyericsson.extras.liveware.devicesearch.outside;

/**
 * The tvout WFD Intents.
 */
public interface WfdIntents {

    /**
     * An intent which indicate if one of the 'listed' devices are ready to be connected to.
     */
    public static final String ACTION_WIFI_DISPLAY_DEVICE_LIST_UPDATED =
                                    "com.sonymobile.tvout.wifidisplay."
                                    + "intent.action.WIFI_DISPLAY_DEVICE_LIST_UPDATED";

    /**
     * An intent which indicate the status of Wifi display.
     */
    public static final String ACTION_WIFI_DISPLAY_STATE_CHANGED =
                                    "com.sonymobile.tvout.wifidisplay."
                                    + "intent.action.WIFI_DISPLAY_STATE_CHANGED";

    /**
     * An intent which indicate the connection result of Wifi Display.
     */
    public static final String ACTION_CONNECTION_RESULT_NOTIFIED =
                                    "com.sonymobile.tvout.wifidisplay"
                                    + ".intent.action.CONNECTION_RESULT_NOTIFIED";

    /**
     * An intent which indicate the control result of Wifi Display.
     */
    public static final String ACTION_CONTROL_RESULT_NOTIFIED =
                                    "com.sonymobile.tvout.wifidisplay"
                                    + ".intent.action.CONTROL_RESULT_NOTIFIED";

    /**
     * An intent for searching device from PlayAnywhere.
     */
    public static final String ACTION_CONTROL_FROM_PLAY_ANYWHERE =
                                    "com.sonymobile.tvout.wifidisplay"
                                    + ".intent.action.CONTROL_FROM_PLAY_ANYWHERE";

    /**
     * An intent for searching device from SmartConnect.
     */
    public static final String ACTION_CONTROL_FROM_SMART_CONNECT =
                                    "com.sonymobile.tvout.wifidisplay"
                                    + ".intent.action.CONTROL_FROM_SMART_CONNECT";

    /**
     * An intent for searching device from SmartTags.
     */
    public static final String ACTION_CONTROL_FROM_SMART_TAGS =
                                    "com.sonymobile.tvout.wifidisplay"
                                    + ".intent.action.CONTROL_FROM_SMART_TAGS";

    /**
     * An intent which notify to close album. Source is TvOut. Destination is Album.
     */
    public static final String ACTION_DRM_PHOTO_PLAYBACK_STATE_UPDATED =
                                    "com.sonymobile.album"
                                    + ".action.ALBUM_PLAYBACK_STATE_UPDATED";

    /**
     * Key for the extra data telling whether a DRM photo is shown.
     */
    public static final String EXTRA_DRM_PHOTO_SHOWN =
                                    "com.sonymobile.album.extra"
                                    + ".DRM_PHOTO_SHOWN";

    /**
     * Key for the extra data with type of {@link java.util.ArrayList},
     * which contains all devices reachable by WifiDisplay.
     *
     */
    public static final String EXTRA_ALL_DEVICE_LIST =
                                    "com.sonymobile.tvout.wifidisplay"
                                    + ".intent.extra.ALL_DEVICE_LIST";

    /**
     * Key for the extra data with type of {@link java.util.ArrayList},
     * which contains a list of devices ready to be connected to.
     */
    public static final String EXTRA_READY_DEVICE_LIST =
                                    "com.sonymobile.tvout.wifidisplay"
                                    + ".intent.extra.READY_DEVICE_LIST";

    /**
     * Key for the extra data with type of {@link Bundle},
     * which contains a list of devices reachable by WifiDisplay.
     * {@link #EXTRA_ALL_DEVICE_LIST}
     * If remove EXTRA_READY_DEVICE_LIST, this Key will mean "All the other devices" even though
     * there's not so many 'other devices' as Wifi display is not always active.
     */
    public static final String EXTRA_OTHER_DEVICE_LIST =
                                    "com.sonymobile.tvout.wifidisplay"
                                    + ".intent.extra.OTHER_DEVICE_LIST";
    /**
     * Key for the extra data with type of {@link Bundle}, which contains the state of WifiDisplay.
     */
    public static final String EXTRA_WIFI_DISPLAY_STATE =
                                    "com.sonymobile.tvout.wifidisplay"
                                    + ".intent.extra.WIFI_DISPLAY_STATE";

    /**
     * Key for the extra data with type of {@link String},
     * which contains the device name.
     */
    public static final String EXTRA_DEVICE_NAME =
                                    "com.sonymobile.tvout.wifidisplay"
                                    + ".intent.extra.DEVICE_NAME";

    /**
     * Key for the extra data with type of {@link String},
     * which contains the device's MAC address.
     */
    public static final String EXTRA_DEVICE_MAC_ADDRESS =
                                    "com.sonymobile.tvout.wifidisplay"
                                    + ".intent.extra.DEVICE_MAC_ADDRESS";

    /**
     * Key for the extra data with type of {@link android.os.Bundle}.
     * which contains the connection result.
     */
    public static final String EXTRA_CONNECTION_RESULT =
                                    "com.sonymobile.tvout.wifidisplay"
                                    + ".intent.extra.CONNECTION_RESULT";

    /**
     * Key for the extra data with type of {@link android.os.Bundle}.
     * which contains the control result.
     */
    public static final String EXTRA_CONTROL_RESULT =
                                    "com.sonymobile.tvout.wifidisplay"
                                    + ".intent.extra.CONTROL_RESULT";

    /**
     * Key for the extra data with type of {@link android.os.Bundle}.
     * which contains the control mode.
     */
    public static final String EXTRA_CONTROL_MODE =
                                    "com.sonymobile.tvout.wifidisplay"
                                    + ".intent.extra.CONTROL_MODE";

    /**
     * Key for the extra data with type of {@link String},
     * which contains the package name.
     */
    public static final String EXTRA_PACKAGE_NAME =
                                    "com.sonymobile.tvout.wifidisplay"
                                    + ".intent.extra.PACKAGE_NAME";

    /**
     * Key for the extra data which contains the device.
     */
    public static final String EXTRA_DEVICE =
                                    "com.sonymobile.tvout.wifidisplay"
                                    + ".intent.extra.DEVICE";

    /**
     * Control wifi display by Tvout by ACTION_CONTROL_XXXX
     */
    public static final int CONTROL_UNKNOWN = 0x00;

    /**
     * Start wifi display. This control mode is for PlayAnywhere and SmartConnect.
     */
    public static final int CONTROL_START = 0x01;

    /**
     * Stop wifi display. This control mode is for PlayAnywhere and SmartConnect.
     */
    public static final int CONTROL_STOP = 0x02;

    /**
     * Start device search. This control mode is for SmartTags.
     */
    public static final int CONTROL_START_DEVICE_SEARCH = 0x03;

    /**
     * Stop device search. This control mode is for SmartTags.
     */
    public static final int CONTROL_STOP_DEVICE_SEARCH = 0x04;

    /**
     * Start device connection. This control mode is for SmartTags.
     */
    public static final int CONTROL_START_WIFI_DISPLAY = 0x05;

    /**
     * Stop device connection. This control mode is for SmartTags.
     */
    public static final int CONTROL_STOP_WIFI_DISPLAY = 0x06;

    /**
     * Possible value of {@link #EXTRA_CONTROL_RESULT}.
     */
    public static final int CANCELED = -2;

    /**
     * Possible value of {@link #EXTRA_CONTROL_RESULT}.
     */
    public static final int FAILED = -1;

    /**
     * Possible value of {@link #EXTRA_CONTROL_RESULT}.
     */
    public static final int SUCCEEDED = 1;

    /**
     * The state of TvOutService.
     */
    public static final int STATE_UNKNOWN = -1;

    /**
     * The state of TvOutService.
     */
    public static final int STATE_STANDBY  = 0;

    /**
     * The state of TvOutService.
     */
    public static final int STATE_DEVICE_SEARCHING  = 1;

    /**
     * The state of TvOutService.
     */
    public static final int STATE_DEVICE_CONNECTING  = 2;

    /**
     * The state of TvOutService.
     */
    public static final int STATE_DEVICE_CONNECTED  = 3;

    /**
     * The state of TvOutService.
     */
    public static final int STATE_DISPLAY_STARTING  = 4;

    /**
     * The state of TvOutService.
     */
    public static final int STATE_DISPLAY_STARTED  = 5;

    /**
     * The state of TvOutService.
     */
    public static final int STATE_DISPLAY_STOPPING  = 6;


}
