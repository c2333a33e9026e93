/*
 * Thin wrappers that send an explicit intent naming BtService to startService or stopService, so
 * callers never build it.
 */
package com.sonyericsson.extras.liveware.utils;

import android.content.Context;
import android.content.Intent;

import com.sonyericsson.extras.liveware.service.BtService;

/**
 * Starts and stops the Bluetooth accessory service.
 */
public final class AsfUtils {

    private AsfUtils() {
    }

    public static void startBtService(Context ctx) {
        ctx.startService(new Intent(ctx, BtService.class));
    }

    public static void stopBtService(Context ctx) {
        ctx.stopService(new Intent(ctx, BtService.class));
    }
}
