/*
 * Maps USB attach and detach broadcasts to stored accessories. A device is found by its vendor and
 * product ids, or else by the decimal name "vid:pid". An unknown device is stored under that name,
 * with its product name for display, its USB data and a disabled connect-launch feature, and is
 * then connected. A detach of an unknown device does nothing.
 */
package com.sonyericsson.extras.liveware.asf.event;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.SettingsImporter;
import com.sonyericsson.extras.liveware.accessory.UsbData;
import com.sonyericsson.extras.liveware.utils.AccessoryUtils;
import com.sonyericsson.extras.liveware.utils.PackageUtils;


/**
 * USB devices attached to the phone. A device is the accessory named "vid:pid" in decimal, as
 * the predefined docks are, with its USB data.
 */
public class SemcUsbConnectionHandler extends ConnectionHandler {

    public static SemcUsbConnectionHandler getNewHandler() {
        return new SemcUsbConnectionHandler();
    }

    @Override
    public void onConnectionEvent(Context ctx, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        int vid = device.getVendorId();
        int pid = device.getProductId();
        Accessory acc = find(ctx, device);
        if (acc == null) {
            // For example, vendor 1234 and product 5 give the name "1234:5".
            String name = vid + ":" + pid;
            // A device without a serial number is stored with an empty one.
            String serial = device.getSerialNumber();
            UsbData usbData = new UsbData(vid, pid, serial == null ? "" : serial,
                    UsbData.CAPABILITY_DEVICE);
            acc = new SettingsImporter(ctx).filteredAddAccessory(name,
                    device.getProductName() != null ? device.getProductName() : name,
                    "generic_extra", Accessory.BEARER_USB, Accessory.TYPE_GENERIC_DEVICE, false,
                    true, false, connectLaunchFeatures(), usbData, null, null);
        }
        // This runs for found and new accessories alike, so a known device is marked connected
        // again on each attach.
        connect(ctx, acc);
    }

    @Override
    public void onDisconnectionEvent(Context ctx, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        Accessory acc = find(ctx, device);
        if (acc != null) {
            PackageUtils.handleDisconnect(ctx, acc);
        }
    }

    /**
     * By USB data, else by name, as the predefined docks have no USB data.
     */
    private static Accessory find(Context ctx, UsbDevice device) {
        // The USB ids are tried first, so an accessory with matching USB data wins over one whose
        // name happens to match.
        Accessory acc = AccessoryUtils.lookupAccessoryFromVidPid(ctx, device.getVendorId(),
                device.getProductId());
        if (acc == null) {
            acc = AccessoryUtils.lookupAccessoryFromName(ctx,
                    device.getVendorId() + ":" + device.getProductId());
        }
        return acc;
    }
}
