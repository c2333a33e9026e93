package com.sonyericsson.extras.liveware.devicesearch.device;

import android.graphics.Bitmap;

import com.sonyericsson.extras.liveware.devicesearch.bearer.BearerInfo;

import java.util.List;

/**
 * Information about the device.
 */
public interface DeviceInfo {

    /**
     * Get device type.
     *
     * @return device type.
     */
    public int getType();

    /**
     * Get the icon related to the device.
     *
     * @return the icon related to the device.
     */
    public Bitmap getIcon();

    /**
     * The friendly name of the device.
     *
     * @return the friendly name of the device.
     */
    public String getName();

    /**
     * A short summary about the device.
     *
     * @return a short summary about the device.
     */
    public String getSummary();

    /**
     * Get Manufacturer of the device
     *
     * @return Manufacturer of the device (1: Sony, 2: other)
     */
    public int getManufacturer();

    /**
     * Get a list of all bearer connections for the device.
     *
     * @return a list of all bearer connections for the device.
     */
    public List<BearerInfo> getBearerInfoList();

    /**
     * Check if this is a bravia device.
     *
     * @return true if this is a bravia device.
     */
    public boolean isBravia();
}
