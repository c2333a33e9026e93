package com.sonyericsson.extras.liveware.asf.event;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Power connections. The plug type is read from the sticky battery broadcast by
 * QueryPowerService, which this handler starts.
 */
public class PowerConnectionHandler extends ConnectionHandler {

    public static PowerConnectionHandler getNewHandler() {
        return new PowerConnectionHandler();
    }

    /**
     * At start-up only a plugged battery counts as a connection.
     */
    @Override
    public void onStartup(Context ctx, Intent batteryChanged) {
        if (batteryChanged.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) {
            onConnectionEvent(ctx, batteryChanged);
        }
    }

    @Override
    public void onConnectionEvent(Context ctx, Intent intent) {
        queryPower(ctx, true);
    }

    @Override
    public void onDisconnectionEvent(Context ctx, Intent intent) {
        queryPower(ctx, false);
    }

    private static void queryPower(Context ctx, boolean connected) {
        Intent i = new Intent(ctx, QueryPowerService.class);
        i.putExtra(QueryPowerService.EXTRA_CONNECTED, connected);
        ctx.startService(i);
    }
}
