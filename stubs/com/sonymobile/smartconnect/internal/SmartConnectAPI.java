/*
 * Stand-in for the device-provider API of the phone's accessory host app, which no registry
 * serves: only the address that the search page's bearer and icon classes query. No provider
 * answers it here, so the page lists no host devices and draws its own icons.
 */
package com.sonymobile.smartconnect.internal;

import android.net.Uri;

public final class SmartConnectAPI {

    private SmartConnectAPI() {
    }

    public static final class SmartConnectDevices {

        /**
         * The provider's devices, with the icons for a light theme.
         */
        public static final Uri LIGHT_THEME_URI =
                Uri.parse("content://com.sonymobile.smartconnect.internal/devices/light_theme");

        private SmartConnectDevices() {
        }
    }
}
