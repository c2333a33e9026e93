/*
 * Read-only view of a discovered bearer: its type plus Parcelable and Bitmap values looked up by
 * string key, with release() to free what it holds.
 */
package com.sonyericsson.extras.liveware.devicesearch.bearer;

import android.graphics.Bitmap;
import android.os.Parcelable;

public interface BearerInfo {

    public static enum Type {
        DLNA_DMR,
        DLNA_DMS,
        WIFI_DISPLAY,
        BLUETOOTH,
        LIVEWARE_MANAGER,
    }

    public Type getType();

    public BearerInfo cloneExceptBitmap();

    public <T extends Parcelable> T getParcelableValue(String key);

    public boolean containsParcelableKey(String key);

    public Bitmap getBitmapValue(String key);

    public boolean containsBitmapKey(String key);

    public void release();
}
