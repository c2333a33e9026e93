/*
 * Reacts to Bluetooth broadcasts by starting or stopping the Bluetooth service and forwarding
 * device events to a handler. onReceive checks the intent action against each known action in
 * turn. Adapter on starts the service and adapter off stops it. Bond changes, the delayed-info
 * action and ACL connects go to a fresh handler's onConnectionEvent; ACL disconnects go to
 * onDisconnectionEvent.
 */
package com.sonyericsson.extras.liveware.asf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.asf.event.BluetoothHandler;
import com.sonyericsson.extras.liveware.utils.AsfUtils;
import com.sonyericsson.extras.liveware.utils.Dbg;
import com.sonyericsson.extras.liveware.utils.PackageUtils;

import java.util.List;

/**
 * Start the ASF when BT on or off and BT connection broadcasts
 * are received. This class handles the intents.
 */
public class AsfStarter extends BroadcastReceiver {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Dbg.v()) {
            Dbg.v("ASF recived a startup event " + intent.getAction());
        }
        final String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            if (Dbg.v()) {
                Dbg.v("AAF Recieved a change in the bluetooth adapter.");
            }
            // A missing state extra defaults to STATE_OFF, so such an intent takes the off branch
            // below. Intermediate states such as turning on or turning off match neither branch
            // and are ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF);
            if (state == BluetoothAdapter.STATE_ON) {
                if (Dbg.v()) {
                    Dbg.v("Bluetooth adapter is now on.");
                }
                AsfUtils.startBtService(context);
            }
            if (state == BluetoothAdapter.STATE_OFF) {
                if (Dbg.v()) {
                    Dbg.v("Bluetooth adapter is now off.");
                }
                AsfUtils.stopBtService(context);
                // Runs after the service is stopped. Every Bluetooth accessory is passed to
                // handleDisconnect.
                setAllBtDisconnected(context);
            }
        }

        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            BluetoothHandler.getNewHandler().onConnectionEvent(context, intent);
        }

        // This app-specific action gets the same connection handling as a bond-state change.
        if ("com.sonyericsson.extras.liveware.DELAYED_INFO".equals(action)) {
            BluetoothHandler.getNewHandler().onConnectionEvent(context, intent);
        }

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            // Unlike a bond change, an ACL connect also starts the Bluetooth service before the
            // event is forwarded.
            AsfUtils.startBtService(context);
            BluetoothHandler.getNewHandler().onConnectionEvent(context, intent);
        }

        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothHandler.getNewHandler().onDisconnectionEvent(context, intent);
        }
    }

    /**
     * Notify all packages that all Bluetooth accessories are disconnected
     *
     * @param ctx The Application context.
     */
    private void setAllBtDisconnected(Context ctx) {
        // Called only when the adapter turns off. Accessories are looked up by the Bluetooth
        // bearer alone, whatever their connected state.
        AccessoryManager am = AccessoryManager.getInstance(ctx);
        List<Accessory> accs;
        try {
            accs = am.getAccessoriesByBearer(Accessory.BEARER_BT);
        } catch (AccessoryManager.AccessoryException e) {
            if (Dbg.e()) {
                Dbg.e("Failed lookup");
            }
            return;
        }
        for (Accessory acc : accs) {
            PackageUtils.handleDisconnect(ctx, acc);
        }
    }
}
