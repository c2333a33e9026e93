package com.sonyericsson.extras.liveware.actions.bluetooth.a2dp;

import android.bluetooth.BluetoothClass;

import java.lang.reflect.Method;

/**
 * Reaches BluetoothClass.doesClassMatch, which the platform keeps hidden, by reflection.
 */
public class ReflectedBluetoothClass {

    /**
     * The platform's profile number for A2DP.
     */
    public static final int PROFILE_A2DP = 1;

    private final BluetoothClass mClass;

    /**
     * @param btClass the device's class, or null when it is not known
     */
    public ReflectedBluetoothClass(BluetoothClass btClass) {
        mClass = btClass;
    }

    /**
     * @return true if the class says the device supports the profile; false for no class
     */
    public boolean doesClassMatch(int profile) {
        if (mClass == null) {
            return false;
        }
        try {
            Method m = BluetoothClass.class.getMethod("doesClassMatch", int.class);
            return (Boolean) m.invoke(mClass, profile);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
