package com.sonyericsson.extras.liveware.devicesearch.common;

import android.graphics.Bitmap;

/**
 * This class is responsible for returning icons the bitmaps.
 */
public interface IconCreator {
    /**
     * return the bitmap of the Sony Accessory.
     *
     * @param identifyName Sony Accessory's identify name
     * @return bitmap.or null
     */
    public Bitmap getSonyAccessoryIcon(String identifyName);

    /**
     * return the bitmap of the general.
     *
     * @param deviceCategory device category
     * @param connectionType connection type
     * @return bitmap.
     */
    public Bitmap getGeneralDeviceIcon(int deviceCategory, int connectionType);
}
