package com.sonyericsson.extras.liveware.asf.event;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.utils.AccessoryUtils;
import com.sonyericsson.extras.liveware.utils.Dbg;
import com.sonyericsson.extras.liveware.utils.PackageUtils;

import java.util.List;

/**
 * A Service to asynchronously query the power status.
 */
public class QueryPowerService extends Service {

    /**
     * The name of the boolean extra telling whether power is connected.
     */
    public static final String EXTRA_CONNECTED = "connected";

    /**
     * Set on each onStart and only valid after it.
     */
    private Context mCtx;

    private static final String CHARGER_NAME = "Charger";

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is refused.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        mCtx = getApplicationContext();
        // A missing extra counts as not connected and takes the disconnect path.
        boolean connected = intent.getBooleanExtra(EXTRA_CONNECTED, false);

        if (connected) {

            // Read the sticky battery intent to find out the plug type.
            IntentFilter batteryFilter = new IntentFilter();
            batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // With a null receiver nothing is registered. The call only returns the current sticky
            // battery intent, or null.
            Intent batteryChanged = registerReceiver(null, batteryFilter);

            if (batteryChanged != null) {
                // Ok, we got the sticky intent. Check if we are plugged to an AC charger
                // Check if any dock is connected
                int plugged = batteryChanged.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

                // Only exact matches act. A missing extra (0) or any other plug value does
                // nothing.
                if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                    Accessory charger = getCharger(mCtx);
                    if (null != charger) {
                        setConnected(charger, true);
                        boolean shown =
                                AccessoryUtils.attachUi(mCtx, charger, Feature.FEATURE_APPLAUNCH,
                                        false, false);
                        // If attachUi reports nothing shown, the charger's app is launched
                        // instead.
                        if (!shown) {
                            PackageUtils.launchApp(mCtx, charger);
                        }
                        // Notify external apps that Docks are connected, if no other dock is
                        // connected.
                        if (!isAnyDockConnected(mCtx)) {
                            PackageUtils.notifyExternalApps(mCtx, true);
                        }
                    }
                } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                    // Notify external apps that Docks are connected, if no other dock is connected.
                    if (!isAnyDockConnected(mCtx)) {
                        PackageUtils.notifyExternalApps(mCtx, true);
                    }
                }
            } else {
                // We were supposed to get a sticky Intent from registerReveiver but didn't
                if (Dbg.e()) {
                    Dbg.e("We were supposed to get a sticky Intent from registerReveiver but didn't");
                }
            }
        } else {
            if (Dbg.e()) {
                Dbg.e("Not connected");
            }
            // The charger is disconnected whatever the plug type was.
            Accessory charger = getCharger(mCtx);
            if (null != charger) {
                PackageUtils.handleDisconnect(mCtx, charger);
            }
            // Notify external apps that Docks are disconnected, if no other dock is connected.
            if (!isAnyDockConnected(mCtx)) {
                PackageUtils.notifyExternalApps(mCtx, false);
            }
        }
        // All work runs synchronously above, so the service stops once one request is handled.
        stopSelf();
    }

    /**
     * Get the charger accessory.
     *
     * @param ctx The application context.
     * @return The charger accessory, or null if there is none.
     */
    public static Accessory getCharger(Context ctx) {
        // Returns null if the lookup fails or finds nothing.
        AccessoryManager am = AccessoryManager.getInstance(ctx);
        List<Accessory> accs = null;
        try {
            accs = am.getAccessoriesByNameAndBearer(CHARGER_NAME, Accessory.BEARER_POWER);
        } catch (AccessoryManager.AccessoryException e) {
            if (Dbg.e()) {
                Dbg.e("Failed to get charger", e);
            }
        }

        Accessory charger = null;
        if (accs != null && accs.size() > 0) {
            // If several accessories match, only the first is used.
            charger = accs.get(0);
        }
        return charger;
    }

    /**
     * Check if any dock is connected.
     *
     * @param ctx The application context.
     * @return True if a dock is connected.
     */
    public boolean isAnyDockConnected(Context ctx) {
        // If the lookup fails, accs stays null and the result is false.
        boolean dockConnected = false;
        AccessoryManager am = AccessoryManager.getInstance(ctx);
        List<Accessory> accs = null;
        try {
            accs = am.getAccessoriesByBearer(Accessory.BEARER_USB);
        } catch (AccessoryManager.AccessoryException e) {
            if (Dbg.e()) {
                Dbg.e("Failed to get charger", e);
            }
        }
        if (accs != null) {
            for (Accessory accy : accs) {
                // A dock counts only if its name is one of these three and it is connected.
                if ((accy.getName().equals("4046:53610") || accy.getName().equals("4046:53626")
                        || accy.getName().equals("4046:65535")) && accy.isConnected()) {
                    dockConnected = true;
                    break;
                }
            }
        }

        return dockConnected;
    }

    /**
     * Set the connected state.
     *
     * @param acc The accessory to change the state on.
     * @param state The connected state.
     */
    private void setConnected(Accessory acc, boolean state) {
        Accessory.AccessoryEditor editor = acc.edit();
        editor.setConnected(state);
        // The change is applied by passing the editor to updateAccessory.
        AccessoryManager.getInstance(mCtx).updateAccessory(editor);
    }

}
