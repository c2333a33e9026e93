/*
 * Every message goes out under the tag "Accessories". The write methods do not check the level
 * gates themselves. Callers such as TestDialogManager test a gate like v() before building a
 * costly message.
 */
package com.sonyericsson.extras.liveware.utils;

import android.util.Log;

/**
 * The app's logger. The level gates tell whether a level is logged; the other members write
 * through android.util.Log under one tag.
 */
public class Dbg {

    private static final String TAG = "Accessories";

    /**
     * isLoggable depends on the level set for the tag. By default the platform logs INFO and
     * above, so normally d() and v() return false while e() and w() return true.
     */
    public static boolean d() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static boolean e() {
        return Log.isLoggable(TAG, Log.ERROR);
    }

    public static boolean v() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    public static boolean w() {
        return Log.isLoggable(TAG, Log.WARN);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String msg, Throwable t) {
        Log.d(TAG, msg, t);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    /**
     * The log message is the throwable's own message.
     */
    public static void e(Throwable t) {
        Log.e(TAG, t.getMessage(), t);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
