package com.sonyericsson.extras.liveware.devicesearch.outside;

/**
 * The Play Anywhere intents.
 */
public final class PlayAnywhereIntents {

    /**
     * Intent which should be implemented by clients that wants to do their own device search. The
     * intent will be broadcasted with the following extras:
     *
     * @see {@link PlayAnywhereIntents#EXTRA_VOLUME_KEY_EVENT}
     */
    public static final String ACTION_DEVICE_SELECTOR = "com.sonymobile.playanywhere.DEVICE_SELECTOR";

    /**
     * Intent which should be implemented by clients that wants to start their device search for
     * registered devices in background.
     *
     * @see {@link PlayAnywhereIntents#EXTRA_VOLUME_KEY_EVENT}
     * @see {@link PlayAnywhereIntents#EXTRA_CONTENT_TYPE}
     */
    public static final String ACTION_FORCE_BACKGROUND_SCAN = "com.sonymobile.playanywhere.action.FORCE_BACKGROUND_SCAN";

    /**
     * Start volume control for a DLNA device from client.
     */
    public static final String ACTION_START_VOLUME_CONTROL_DLNA = "com.sonymobile.playanywhere.action.START_VOLUME_CONTROL_DLNA";
    
    /**
     * Start introduction from client to get a Dialog
     */
    public static final String ACTION_START_THROW_INTRODUCTION = "com.sonymobile.playanywhere.action.START_THROW_INTRODUCTION";

    /**
     * Register to be a background scan client
     */
    public static final String ACTION_REGISTER_BACKGROUND_SCAN_CLIENT = "com.sonymobile.playanywhere.action.REGISTER_BACKGROUND_SCAN_CLIENT";
    
    /**
     * Unregister from being a background scan client
     */
    public static final String ACTION_UNREGISTER_BACKGROUND_SCAN_CLIENT = "com.sonymobile.playanywhere.action.UNREGISTER_BACKGROUND_SCAN_CLIENT";

    /**
     * Intent which should be implemented by clients that wants to do their own device search in
     * General Preferences. The intent will be broadcasted with the following extras:
     *
     * @see {@link PlayAnywhereIntents#EXTRA_VOLUME_KEY_EVENT}
     */
    public static final String ACTION_DEVICE_CONNECTION = "com.sonymobile.playanywhere.DEVICE_CONNECTION";

    /**
     * Intent which should be implemented by clients that wants to do their own device search. This
     * was the broadcast for a found device.
     */
    public static final String ACTION_DEVICE_FOUND = "com.sonymobile.playanywhere.DEVICE_FOUND";

    /**
     * A key event extra to use when starting an activity in order to select a sink device. In order
     * to work, the class should listen for the following intent
     */
    public static final String EXTRA_VOLUME_KEY_EVENT = "KEY_EXTRA_VOLUME_KEY_EVENT";

    /**
     * The content type from {@link PlayAnywhereIntents#DEVICE_LIST_CONTENT_TYPE_AUDIO} or
     * {@link PlayAnywhereIntents#DEVICE_LIST_CONTENT_TYPE_VIDEO} which indicates what kind of
     * content the we are expecting to cast to the sink device.
     */
    public static final String EXTRA_CONTENT_TYPE = "KEY_DEVICE_LIST_CONTENT_TYPE";

    /**
     * Possible value of {@link PlayAnywhereIntents#EXTRA_CONTENT_TYPE}. Set in order to indicate
     * that you want to list devices that supports audio.
     */
    public static final int DEVICE_LIST_CONTENT_TYPE_AUDIO = 1;

    /**
     * Possible value of {@link PlayAnywhereIntents#EXTRA_CONTENT_TYPE}. Set in order to indicate
     * that you want to list devices that supports video.
     */
    public static final int DEVICE_LIST_CONTENT_TYPE_VIDEO = 2;

    /**
     * Possible value of {@link PlayAnywhereIntents#EXTRA_CONTENT_TYPE}. Set in order to indicate
     * that you want to list devices that supports image.
     */
    public static final int DEVICE_LIST_CONTENT_TYPE_IMAGE = 3;

    /**
     * The called should set {@link Activity#setResult(int, android.content.Intent)} to
     * {@link Activity#RESULT_OK} and add {@link #EXTRA_DEVICE_ID} when a device has been
     * selected in the device list. {@link Activity#RESULT_CANCELED} otherwise.
     */
    public static final String EXTRA_DEVICE_ID = "KEY_DEVICE_LIST_CONNECTED_SINK_DEVICE_ID";

    /**
     * Start introduction from client with this extra to get a Dialog
     */
    public static final String EXTRA_START_INTRODUCTION_CLIENT_PACKAGE_NAME = "KEY_START_INTRODUCTION_CLIENT_PACKAGE_NAME";

    /**
     * If registering as a background scan client, supply this extra with the package name.
     * Used in conjunction with {@link #ACTION_REGISTER_BACKGROUND_SCAN_CLIENT}
     */
    public static final String EXTRA_BACKGROUND_SCAN_CLIENT_PACKAGE_NAME = "KEY_BACKGROUND_SCAN_CLIENT_PACKAGE_NAME";

    /**
     * The called should add {@link #EXTRA_DEVICE_IS_LOCAL} to {@code setResult(RESULT_OK, intent)}
     * if the connected device is local (It does not matter what content type the local device
     * supports).
     */
    public static final String EXTRA_DEVICE_IS_LOCAL = "KEY_DEVICE_LIST_CONNECTED_SINK_DEVICE_IS_LOCAL";

    /**
     * The called should add {@link #EXTRA_DEVICE_STATUS} to {@code setResult(RESULT_OK, intent)}
     * (if the status is not already added when the intent was started) to indicate if a sink device
     * is connected. Use {@link #DEVICE_LIST_STATUS_NONE} if there is no device connected at all (if
     * you for example cancel the activity).
     */
    public static final String EXTRA_DEVICE_STATUS = "KEY_DEVICE_LIST_CONNECTED_SINK_DEVICE_STATUS";

    /**
     * The called should add {@link #EXTRA_DEVICE_FOUND} to {@code setResult(RESULT_OK, intent)}
     * (if the status is not already added when the intent was started) to indicate if a sink device
     * is found. Use only with {@link #DEVICE_LIST_STATUS_NONE} if there is no device connected at
     * all or no device is found.
     * This extra should be used if only the client shall know that a device is found.
     */
    public static final String EXTRA_DEVICE_FOUND = "KEY_DEVICE_LIST_SINK_DEVICE_IS_FOUND";

    /**
     * Possible value of {@link PlayAnywhereIntents#EXTRA_DEVICE_STATUS}.
     */
    public static final int DEVICE_LIST_STATUS_CONNECTING = 1;

    /**
     * Possible value of {@link PlayAnywhereIntents#EXTRA_DEVICE_STATUS}.
     */
    public static final int DEVICE_LIST_STATUS_CONNECTED = 2;

    /**
     * Possible value of {@link PlayAnywhereIntents#EXTRA_DEVICE_STATUS}.
     */
    public static final int DEVICE_LIST_STATUS_NONE = 0;

    /**
     * Possible value for {@link #EXTRA_TECHNOLOGY_TYPE}, indicates no technology type
     * was selected.
     */
    public static final int DEVICE_LIST_TECHNOLOGY_TYPE_NONE = 0;

    /**
     * Possible value for {@link #EXTRA_TECHNOLOGY_TYPE}, indicates Bt A2DP technology
     * was used/selected.
     */
    public static final int DEVICE_LIST_TECHNOLOGY_TYPE_BLUETOOTH_A2DP = 1 << 0;

    /**
     * Possible value for {@link #EXTRA_TECHNOLOGY_TYPE}, indicates Wifi display technology
     * was used/selected.
     */
    public static final int DEVICE_LIST_TECHNOLOGY_TYPE_WIFI_DISPLAY = 1 << 1;

    /**
     * Possible value for {@link #EXTRA_TECHNOLOGY_TYPE}, indicates DLNA push audio technology
     * was used/selected.
     */
    public static final int DEVICE_LIST_TECHNOLOGY_TYPE_DLNA_PUSH_AUDIO = 1 << 2;

    /**
     * Possible value for {@link #EXTRA_TECHNOLOGY_TYPE}, indicates DLNA push video technology
     * was used/selected.
     */
    public static final int DEVICE_LIST_TECHNOLOGY_TYPE_DLNA_PUSH_VIDEO = 1 << 3;

    /**
     * The technology type should be added to
     * {@code setResult(RESULT_OK, intent)} if a sink device is connected.
     */
    public static final String EXTRA_TECHNOLOGY_TYPE = "KEY_DEVICE_LIST_TECHNOLOGY_TYPE";

    /**
     * This class holds only constants, and the private constructor prevents instances. The
     * DEVICE_LIST_TECHNOLOGY_TYPE_* values are single bits (1, 2, 4, 8) and may be combined. For
     * example, Bluetooth A2DP plus DLNA push audio gives 1 | 4 = 5, and NONE = 0 means no bit is
     * set. The content types (1 to 3) and device statuses (0 to 2) are plain values, not bits, and
     * must not be combined: AUDIO | VIDEO = 3 would read as IMAGE. DEVICE_LIST_STATUS_NONE (0) is
     * also the status to return when the selection is cancelled or nothing is connected.
     */
    private PlayAnywhereIntents() {
        // Disable instantiation
    }

}
