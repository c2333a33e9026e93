/*
 * Handles Bluetooth connect, bond and follow-up intents, matching devices by address. A stored
 * device is marked connected, and any pending follow-up is cancelled. An unknown device sets an
 * alarm that, after DELAY_MILLIS, broadcasts ACTION_DELAYED_INFO to AsfStarter with the device
 * attached. When that intent reaches onConnectionEvent and the device is still unknown, the device
 * is stored and connected. A disconnect only acts on stored devices.
 */
package com.sonyericsson.extras.liveware.asf.event;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.BtData;
import com.sonyericsson.extras.liveware.accessory.SettingsImporter;
import com.sonyericsson.extras.liveware.asf.AsfStarter;
import com.sonyericsson.extras.liveware.utils.AccessoryUtils;
import com.sonyericsson.extras.liveware.utils.PackageUtils;

import java.util.List;

/**
 * Bluetooth connections. A known accessory (by address) is connected at once. An unknown device
 * gets a delayed follow-up, DELAYED_INFO, that adds it as a plain Bluetooth accessory, unless the
 * device identifies itself over the accessory protocol first, which cancels the follow-up.
 */
public class BluetoothHandler extends ConnectionHandler {

    static final String ACTION_DELAYED_INFO = "com.sonyericsson.extras.liveware.DELAYED_INFO";

    private static final long DELAY_MILLIS = 10000;

    public static BluetoothHandler getNewHandler() {
        return new BluetoothHandler();
    }

    @Override
    public void onConnectionEvent(Context ctx, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // A bond-state change counts only once the device is bonded. Any other action goes on as
        // long as it carries a device.
        if (device == null || (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())
                && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                        != BluetoothDevice.BOND_BONDED)) {
            return;
        }
        // A null list takes the unknown-device path. Otherwise the first accessory in the list is
        // connected.
        List<Accessory> accs = AccessoryUtils.lookupAccessoryFromAddress(ctx, device.getAddress());
        if (accs != null) {
            cancelDelayedBtConnect(ctx);
            connect(ctx, accs.get(0));
        } else if (ACTION_DELAYED_INFO.equals(intent.getAction())) {
            connect(ctx, addDevice(ctx, device));
        } else {
            // ELAPSED_REALTIME does not wake a sleeping phone, so the follow-up can arrive later
            // than ten seconds.
            ctx.getSystemService(AlarmManager.class).set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + DELAY_MILLIS, delayedInfo(ctx, device));
        }
    }

    @Override
    public void onDisconnectionEvent(Context ctx, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        List<Accessory> accs = AccessoryUtils.lookupAccessoryFromAddress(ctx, device.getAddress());
        if (accs != null) {
            PackageUtils.handleDisconnect(ctx, accs.get(0));
        }
    }

    /**
     * Cancels the follow-up of a device that connected without being known.
     */
    public static void cancelDelayedBtConnect(Context ctx) {
        // PendingIntent matching ignores extras, so this device-less intent matches the follow-up
        // scheduled for any device and cancels it.
        ctx.getSystemService(AlarmManager.class).cancel(delayedInfo(ctx, null));
    }

    /**
     * The action, class and request code 0 are the same every time, so at most one follow-up
     * exists. FLAG_UPDATE_CURRENT puts the newest device in it, and setting the alarm again
     * replaces the earlier time.
     */
    private static PendingIntent delayedInfo(Context ctx, BluetoothDevice device) {
        Intent i = new Intent(ACTION_DELAYED_INFO);
        i.setClass(ctx, AsfStarter.class);
        i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        return PendingIntent.getBroadcast(ctx, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @SuppressWarnings("MissingPermission")
    private static Accessory addDevice(Context ctx, BluetoothDevice device) {
        // A device with no name is stored under its address.
        String name = device.getName() != null ? device.getName() : device.getAddress();
        BluetoothClass btClass = device.getBluetoothClass();
        // Only the audio/video major class gives an audio accessory. A missing class or any other
        // class gives a generic one.
        boolean audio = btClass != null
                && btClass.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO;
        int type = audio ? Accessory.TYPE_AUDIO_DEVICE : Accessory.TYPE_GENERIC_DEVICE;
        return new SettingsImporter(ctx).filteredAddAccessory(name, name, "generic_extra",
                Accessory.BEARER_BT, type, false, true, false, connectLaunchFeatures(), null,
                new BtData(device.getAddress()), null);
    }
}
