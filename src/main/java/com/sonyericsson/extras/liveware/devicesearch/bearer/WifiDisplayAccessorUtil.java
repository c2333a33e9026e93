/*
 * Builds the request broadcasts for wifi display search and connect, the intent filters for their
 * replies, and the BearerInfo objects that represent found devices. All four request methods send
 * one shared control action and differ only in the CONTROL_MODE extra, plus the target device for
 * start-connect; each also adds the caller's package name. Every method checks its arguments first
 * and throws IllegalArgumentException on null, so a bad call registers nothing and sends nothing.
 * The two register methods choose which reply actions a receiver hears, matching the notifications
 * the search and connect states of WifiDisplayAccessor act on.
 */
package com.sonyericsson.extras.liveware.devicesearch.bearer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;

import com.sonyericsson.extras.liveware.devicesearch.outside.WfdIntents;
import com.sonyericsson.extras.liveware.utils.Dbg;

import java.util.ArrayList;
import java.util.List;

/**
 * WifiDisplayAccessor Util func.
 */
public class WifiDisplayAccessorUtil {

    /** log. */
    private static final String LOG_PREFIX = "[WifiDisplayAccessorUtil]";

    /**
     * RegisterReceiver.
     *
     * @param context context
     * @param broadcastReceiver BroadcastReceiver for search
     */
    /* default */static void registerReceiverForSearch(Context context, BroadcastReceiver broadcastReceiver) {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "registerReceiverForSearch<in>");
        }
        if (context == null || broadcastReceiver == null) {
            throw new IllegalArgumentException("context/receiver is null");
        }
        IntentFilter filter = new IntentFilter();
        // A search receiver hears only control results and device list updates; state-change and
        // connection-result broadcasts are not delivered to it.
        filter.addAction("com.sonymobile.tvout.wifidisplay.intent.action.CONTROL_RESULT_NOTIFIED");
        filter.addAction(
                "com.sonymobile.tvout.wifidisplay.intent.action.WIFI_DISPLAY_DEVICE_LIST_UPDATED");
        context.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * RegisterReceiver.
     *
     * @param context context
     * @param broadcastReceiver BroadcastReceiver for connect
     */
    /* default */static void registerReceiverForConnect(Context context,
            BroadcastReceiver broadcastReceiver) {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "registerReceiverForConnect<in>");
        }
        if (context == null || broadcastReceiver == null) {
            throw new IllegalArgumentException("context/receiver is null");
        }
        IntentFilter filter = new IntentFilter();
        // A connect receiver hears state changes, control results and the final connection result,
        // but not device list updates.
        filter.addAction("com.sonymobile.tvout.wifidisplay.intent.action.WIFI_DISPLAY_STATE_CHANGED");
        filter.addAction("com.sonymobile.tvout.wifidisplay.intent.action.CONTROL_RESULT_NOTIFIED");
        filter.addAction("com.sonymobile.tvout.wifidisplay.intent.action.CONNECTION_RESULT_NOTIFIED");
        context.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Starts searching wifi display devices.
     *
     * @param context Context
     */
    /* default */static void startSearch(Context context) {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "startSearch<in>");
        }
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        Intent intent = new Intent(
                "com.sonymobile.tvout.wifidisplay.intent.action.CONTROL_FROM_SMART_CONNECT");
        // RequestSearchState compares the mode of an incoming control result against this same
        // CONTROL_START_DEVICE_SEARCH value.
        intent.putExtra("com.sonymobile.tvout.wifidisplay.intent.extra.CONTROL_MODE",
                WfdIntents.CONTROL_START_DEVICE_SEARCH);
        intent.putExtra("com.sonymobile.tvout.wifidisplay.intent.extra.PACKAGE_NAME",
                context.getPackageName());
        context.sendBroadcast(intent);

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "startSearch intent = "
                    + intent.toString());
        }
    }

    /**
     * Stops searching wifi display devices.
     *
     * @param context Context
     */
    /* default */static void stopSearch(Context context) {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "stopSearch<in>");
        }
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        Intent intent = new Intent(
                "com.sonymobile.tvout.wifidisplay.intent.action.CONTROL_FROM_SMART_CONNECT");
        // Sent when a search is cancelled or times out; no state checks for a control result with
        // this mode.
        intent.putExtra("com.sonymobile.tvout.wifidisplay.intent.extra.CONTROL_MODE",
                WfdIntents.CONTROL_STOP_DEVICE_SEARCH);
        intent.putExtra("com.sonymobile.tvout.wifidisplay.intent.extra.PACKAGE_NAME",
                context.getPackageName());
        context.sendBroadcast(intent);

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "stopSearch intent = "
                    + intent.toString());
        }
    }

    /**
     * Connects to wifi display service.
     *
     * @param context Context
     * @param device The device.
     */
    /* default */static void startConnect(Context context, WifiP2pDevice device) {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "startConnect<in>");
        }
        if (context == null || device == null) {
            throw new IllegalArgumentException("context/device is null");
        }
        Intent intent = new Intent(
                "com.sonymobile.tvout.wifidisplay.intent.action.CONTROL_FROM_SMART_CONNECT");
        // RequestConnectState compares the mode of the reply against this
        // CONTROL_START_WIFI_DISPLAY value, and the null check above ensures the request always
        // carries a device.
        intent.putExtra("com.sonymobile.tvout.wifidisplay.intent.extra.CONTROL_MODE",
                WfdIntents.CONTROL_START_WIFI_DISPLAY);
        intent.putExtra("com.sonymobile.tvout.wifidisplay.intent.extra.DEVICE", device);
        intent.putExtra("com.sonymobile.tvout.wifidisplay.intent.extra.PACKAGE_NAME",
                context.getPackageName());
        context.sendBroadcast(intent);

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "startConnect intent = "
                    + intent.toString());
        }
    }

    /**
     * Stops connection with wifi display device.
     *
     * @param context Context
     */
    /* default */static void stopConnect(Context context) {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "stopConnect<in>");
        }
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        Intent intent = new Intent(
                "com.sonymobile.tvout.wifidisplay.intent.action.CONTROL_FROM_SMART_CONNECT");
        // Sent when a connect attempt is cancelled or times out; as with stopSearch, no state
        // checks for a result with this mode.
        intent.putExtra("com.sonymobile.tvout.wifidisplay.intent.extra.CONTROL_MODE",
                WfdIntents.CONTROL_STOP_WIFI_DISPLAY);
        intent.putExtra("com.sonymobile.tvout.wifidisplay.intent.extra.PACKAGE_NAME",
                context.getPackageName());
        context.sendBroadcast(intent);

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "stopConnect intent = "
                    + intent.toString());
        }
    }

    /**
     * Convert list of WifiP2pDevice to list of BearerInfo.
     *
     * @param deviceList List
     * @return List
     */
    /* default */static List<BearerInfo> convertBearerInfo(List<WifiP2pDevice> deviceList) {

        // Null is refused, while an empty list yields an empty result, which SearchingState passes
        // on as no devices found.
        if (deviceList == null) {
            throw new IllegalArgumentException("deviceList is null");
        }

        List<BearerInfo> bearerInfoList = new ArrayList<BearerInfo>();

        for (WifiP2pDevice device : deviceList) {

            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "device = " + device);
            }

            // A fresh BearerInfo is made for each device on each call, in input order, so no
            // object is shared between two updates.
            BearerInfoImpl info = new BearerInfoImpl(BearerInfo.Type.WIFI_DISPLAY);
            // Stored under the same "parcelable_key" that RequestConnectState reads back when
            // connecting to this info.
            info.putParcelableValue("parcelable_key", device);
            bearerInfoList.add(info);
        }
        return bearerInfoList;
    }

}
