package com.sonyericsson.extras.liveware.devicesearch.device;

import android.content.Context;

/**
 * Factory to create Device Controller
 */
public class DeviceControllerFactory {

    /**
     * Method for generating DeviceController
     * @param context
     * @return DeviceController object
     */
    public static DeviceController create(final Context context) {
        // Each call builds a new controller with its own icon and string caches, so each one needs
        // its own dispose.
        return new DeviceControllerImpl(context);
    }
}
