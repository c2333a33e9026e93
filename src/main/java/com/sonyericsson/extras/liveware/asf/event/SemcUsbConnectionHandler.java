package com.sonyericsson.extras.liveware.asf.event;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.accessory.SettingsImporter;
import com.sonyericsson.extras.liveware.accessory.UsbData;
import com.sonyericsson.extras.liveware.utils.AccessoryUtils;
import com.sonyericsson.extras.liveware.utils.PackageUtils;

import java.util.ArrayList;
import java.util.List;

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
        Accessory acc = AccessoryUtils.lookupAccessoryFromVidPid(ctx, vid, pid);
        if (acc == null) {
            acc = AccessoryUtils.lookupAccessoryFromName(ctx, vid + ":" + pid);
        }
        if (acc == null) {
            String serial = device.getSerialNumber();
            List<Feature> features = new ArrayList<Feature>();
            features.add(new Feature(Feature.FEATURE_APPLAUNCH, null, null,
                    "com.sonyericsson.extras.ATTACHED", Feature.APPSELECTION_NEVER, null));
            acc = new SettingsImporter(ctx).filteredAddAccessory(vid + ":" + pid,
                    device.getProductName() != null ? device.getProductName() : vid + ":" + pid,
                    "generic_extra", Accessory.BEARER_USB, Accessory.TYPE_GENERIC_DEVICE, false, true,
                    false, features, new UsbData(vid, pid, serial == null ? "" : serial,
                            UsbData.CAPABILITY_DEVICE), null, null);
        }
        connect(ctx, acc);
    }

    @Override
    public void onDisconnectionEvent(Context ctx, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        Accessory acc = AccessoryUtils.lookupAccessoryFromVidPid(ctx, device.getVendorId(),
                device.getProductId());
        if (acc == null) {
            acc = AccessoryUtils.lookupAccessoryFromName(ctx,
                    device.getVendorId() + ":" + device.getProductId());
        }
        if (acc != null) {
            PackageUtils.handleDisconnect(ctx, acc);
        }
    }
}
