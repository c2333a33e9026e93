package com.sonyericsson.extras.liveware.devicesearch.outside;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Interface definition for content provider which provides DMR devices.
 */
public interface DmrDevicesV5 {

    /**
     * Constants for path
     */
    String AUTHORITY = "com.sonymobile.dlna.provider.dmr";
    
    /**
     * The path in which dmr_devices table are located.
     */
    String PATH = "dmr_devices";
    
    /**
     * A boolean extra used in order to check if device can handle a content uri or not.
     * the type of uri is String.
     */
    String EXTRA_REQUEST_IS_PLAYABLE_URI = "request_is_playable_uri";
    
    /**
     * The key used to indicate whether remote device can play the desired content or not.
     * In case of device results, the type is boolean.
     */
    String EXTRA_REQUEST_IS_PLAYABLE = "request_is_playable";
    
    /**
     * A bundle extra which contains WFD specific parameters.
     */
    String EXTRA_START_WFD = "start_wfd";
    
    /**
     * Set IP address of WiFi device(Source side).
     */
    String EXTRA_START_WFD_SRC_IP_ADDRESS = "src_ip_address";
    
    /**
     * Set device name of WiFi device(Source side).
     */
    String EXTRA_START_WFD_SRC_DEVICE_NAME = "src_device_name";
    
    /**
     * Set RTSP Port Number of WiFi device(Source side).
     */
    String EXTRA_START_WFD_SRC_RTSP_PORT = "src_rtsp_port";
    
    /**
     * Set Seamless Switching Mode of WiFi device(Source side).
     */
    String EXTRA_START_WFD_SRC_SEAMLESS_SWITCHING_MODE = "src_seamless_switching_mode";
    
    /**
     * Set HDCP Protection Bit of WiFi device(Source side).
     */
    String EXTRA_START_WFD_SRC_CP_PROTECTION_BIT = "src_cp_protection_bit";
    
    /**
     * Set Audio Only Support Bit of WiFi device(Source side).
     */
    String EXTRA_START_WFD_SRC_AUDIO_ONLY_SUPPORT_BIT = "src_audio_only_support_bit";
    
    /**
     * Capabilities of a media renderer. Pretty self explanatory.
     */
    public interface Capabilities {
        /**
         * @hide
         */
        int IMAGE = 0x01;

        /**
         * @hide
         */
        int AUDIO = 0x02;

        /**
         * @hide
         */
        int VIDEO = 0x04;
    }

    /**
     * Columns in provider table
     */
    public interface Columns {
        /**
         * Udn of a device
         * @see <code>getString()</code>
         */
        public String DEVICE_ID = "device_id";

        /**
         * Friendly name of a device
         * @see <code>getString()</code>
         */
        public String DEVICE_NAME = "device_name";

        /**
         * URI for the icon of a device
         * @see <code>getString()</code>
         */
        public String DEVICE_ICON_URI = "uri_icon";

        /**
         * Flags for device capabilities
         * @see <code>getInt()</code>
         * @see Capabilities
         */
        public String DEVICE_CAPABILITIES = "device_capabilities";

        /**
         * Party support inside a device
         * @see <code>getInt()</code>
         */
        public String DEVICE_IS_PARTY_SUPPORTED = "IsPartySupported";
        
        /**
         * Volume control support inside a device
         * @see <code>getInt()</code>
         */
        public String DEVICE_IS_VOLUME_CONTROL_SUPPORTED = "IsVolumeControlSupported";
    }

    /**
     * Factory class providing needed static methods to create URIs and projections
     * for this content provider
     */
    public static class Factory {

        /**
         * Gets the generic URI to this content provider, no query parameters included
         *
         * @return The URI
         * @see {@link Uri}
         */
        public static final Uri getUri() {
            return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(DmrDevicesV5.AUTHORITY)
                    .appendEncodedPath(DmrDevicesV5.PATH)
                    .build();
        }
    }
}
