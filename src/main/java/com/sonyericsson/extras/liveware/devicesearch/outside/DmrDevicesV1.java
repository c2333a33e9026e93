package com.sonyericsson.extras.liveware.devicesearch.outside;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Interface definition for content provider which provides DMR devices.
 * Version 1
 */
public interface DmrDevicesV1 {

    /**
     * Constants for path
     */
    String AUTHORITY = "com.sonymobile.dlna.provider.dmr";
    /**
     * The path in which dmr_devices table are located.
     */
    String PATH = "dmr_devices";

    /**
     * Capabilities of a media renderer. Pretty self explanatory.
     */
    public interface Capabilities {
        /**
         * Each capability is a distinct bit, so one DEVICE_CAPABILITIES value can hold several. A
         * renderer for audio and video reports 0x02 | 0x04 = 0x06, and one capability is tested
         * with (flags & VIDEO) != 0.
         */
        int IMAGE = 0x01;

        int AUDIO = 0x02;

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
    }

    /**
     * Factory class providing needed static methods to create URIs and projections
     * for this content provider
     */
    public static class Factory {
        /**
         * Gets the generic URI to this content provider, no query parameters included
         * @return The URI
         * @see {@link Uri}
         */
        public static final Uri getUri() {
            return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(DmrDevicesV1.AUTHORITY)
                    .appendEncodedPath(DmrDevicesV1.PATH)
                    .build();
        }

    }

}
