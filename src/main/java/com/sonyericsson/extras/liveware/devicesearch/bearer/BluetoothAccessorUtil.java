package com.sonyericsson.extras.liveware.devicesearch.bearer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import com.sonyericsson.extras.liveware.devicesearch.util.Utils;
import com.sonyericsson.extras.liveware.utils.Dbg;

/**
 * Util class for Bluetooth accessor bearer implementation.
 */
public class BluetoothAccessorUtil {
    private static final String LOG_PREFIX = "[BluetoothAccessorUtil]";

    /**
     * Invoke cancelDiscovery method when isDiscovering returns true.
     * 
     * @param adapter The Bluetooth adapter.
     * @return true for successful, otherwise false.
     * @throws IllegalArgumentException when adapter is null.
     */
    /* package */static boolean cancelDiscovery(BluetoothAdapter adapter) {
        if (null == adapter) {
            throw new IllegalArgumentException("adapter is null.");
        }

        boolean ret = true;
        if (adapter.isDiscovering()) {
            if (!adapter.cancelDiscovery()) {
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage" + LOG_PREFIX + "cancelDiscovery is failed.");
                }
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Get bond state.
     * 
     * @param device {@link BluetoothDevice} to get bond state.
     * @return bond state. if arg device is null, the state is
     *         {@link BluetoothDevice}.BOND_NONE.
     */
    /* package */static int getBondState(BluetoothDevice device) {
        int bondstate = BluetoothDevice.BOND_NONE;
        if (device != null) {
            bondstate = device.getBondState();
        }
        return bondstate;
    }

    /**
     * Method to get UUID of the remote device.
     * 
     * @param device {@link BluetoothDevice} to get uuids.
     * @return uuids
     */
    /* package */static ParcelUuid[] getUuids(BluetoothDevice device) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "getUuids");
        }

        return (device != null) ? device.getUuids() : null;
    }

    /**
     * Method to create pair.
     * 
     * @param device Device to create a bond with.
     * @return true for successful, otherwise false.
     */
    /* package */static boolean createBond(BluetoothDevice device) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "createBond");
        }

        boolean result = false;
        if (device != null) {
            try {
                result = (Boolean) Utils.invokeMethod(BluetoothDevice.class, device, "createBond",
                        null, null);
            } catch (Exception e) {
                if (Dbg.e()) {
                    Dbg.e(e);
                }
            }
        }
        return result;
    }

    /**
     * Method to remove bond.
     * 
     * @param device Device to remove a bond with.
     * @return true for successful, otherwise false.
     */
    /* package */static boolean removeBond(BluetoothDevice device) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "removeBond");
        }

        boolean result = false;
        if (device != null) {
            try {
                result = (Boolean) Utils.invokeMethod(BluetoothDevice.class, device, "removeBond",
                        null, null);
            } catch (Exception e) {
                if (Dbg.e()) {
                    Dbg.e(e);
                }
            }
        }
        return result;
    }

    /**
     * Return true when one of the remote device's UUIDs is included in the target UUIDs.
     * 
     * @param deviceUuids The remote device's UUID.
     * @param targetUuids The target's UUID.
     * @return true when a remote device's UUID is included in the target UUIDs, otherwise false.
     * @throws IllegalArgumentException when deviceUuids or targetUuids is null.
     */
    /* package */static boolean isTargetProfiles(
            ParcelUuid[] deviceUuids, ParcelUuid[] targetUuids) {
        if (deviceUuids == null || targetUuids == null) {
            throw new IllegalArgumentException("deviceUuids or targetUuids is null.");
        }

        for (ParcelUuid deviceUuid : deviceUuids) {
            for (ParcelUuid targetUuid : targetUuids) {
                if (deviceUuid.equals(targetUuid)) {
                    if (Dbg.d()) {
                        Dbg.d("DeviceSearchPage" + LOG_PREFIX + "isA2dp : true");
                    }
                    return true;
                }
            }
        }

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "isA2dp : false");
        }
        return false;
    }

    /**
     * Register {@link BroadcastReceiver}.
     * 
     * @param receiver The receiver to register.
     * @param actions IntentFilter actions to set.
     * @param context A {@link Context} object.
     * @throws IllegalArgumentException when receiver or actions or context is null.
     */
    /* package */static void registerBroadcastReceiver(BroadcastReceiver receiver,
            String[] actions, Context context) {
        if (receiver == null || actions == null || context == null) {
            throw new IllegalArgumentException("receiver or actions or context is null.");
        }

        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        context.registerReceiver(receiver, filter);
    }

    /**
     * Unregister {@link BroadcastReceiver}.
     * 
     * @param receiver The receiver to unregister.
     * @param context The context object to use for the unregistering.
     * @return true for successful, otherwise false.
     */
    /* package */static boolean unregisterBroadcastReceiver(BroadcastReceiver receiver,
            Context context) {
        boolean result = false;

        if (receiver != null) {
            context.unregisterReceiver(receiver);
            result = true;
        }
        return result;
    }

}
