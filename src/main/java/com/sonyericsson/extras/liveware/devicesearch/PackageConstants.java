package com.sonyericsson.extras.liveware.devicesearch;

/**
 * The Constants for DeviceSearchPage
 */
public interface PackageConstants {

    /**
     * Miracast
     */
    public static final String PACKAGE_MIRACAST =
            "com.sonymobile.tvout.wifidisplay";

}
