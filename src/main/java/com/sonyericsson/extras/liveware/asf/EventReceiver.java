/*
 * Routes each connection broadcast, by its action, to a new handler for that bearer, so no handler
 * state carries over from one broadcast to the next. Power and USB have separate connect and
 * disconnect actions. The headset plug uses one action for both directions, and its handler tells
 * them apart. An NDEF intent is passed on to AppTagsDispatcher unchanged. Any other action is only
 * logged.
 */
package com.sonyericsson.extras.liveware.asf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;

import com.sonyericsson.extras.liveware.asf.event.AudioConnectionHandler;
import com.sonyericsson.extras.liveware.asf.event.PowerConnectionHandler;
import com.sonyericsson.extras.liveware.asf.event.SemcUsbConnectionHandler;
import com.sonyericsson.extras.liveware.nfc.AppTagsDispatcher;
import com.sonyericsson.extras.liveware.utils.Dbg;

/**
 * Takes the power, headset and USB broadcasts to their connection handlers, and the NFC tags
 * that NfcHandlerActivity forwards to AppTagsDispatcher.
 */
public class EventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (Dbg.v()) {
            Dbg.v("EventReceiver " + action);
        }
        if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            PowerConnectionHandler.getNewHandler().onConnectionEvent(ctx, intent);
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            PowerConnectionHandler.getNewHandler().onDisconnectionEvent(ctx, intent);
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // Both plug and unplug arrive here, and onConnectionEvent reads the state extra to
            // tell them apart.
            AudioConnectionHandler.getNewHandler().onConnectionEvent(ctx, intent);
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)
                || "com.sonyericsson.hardware.action.USB_OTG_DEVICE_CONNECTED".equals(action)) {
            // The vendor OTG action is handled in the same way as the platform's attach action.
            SemcUsbConnectionHandler.getNewHandler().onConnectionEvent(ctx, intent);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            SemcUsbConnectionHandler.getNewHandler().onDisconnectionEvent(ctx, intent);
        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            // Forwarded by NfcHandlerActivity.
            AppTagsDispatcher.handleNfc(ctx, intent);
        }
    }
}
