/*
 * Stand-in for the media-content plug-in API, which no registry serves: only the address of a
 * plug-in's device table, which DmsAccessor queries for media servers.
 */
package com.sonymobile.mediacontent;

import android.content.ContentResolver;
import android.net.Uri;

public final class ContentPlugin {

    private ContentPlugin() {
    }

    public static final class Devices {

        private Devices() {
        }

        /**
         * @return the device table of the plug-in that has the authority
         */
        public static Uri getUri(String authority) {
            return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                    .appendEncodedPath("devices").build();
        }
    }
}
