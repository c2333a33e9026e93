/*
 * Static helpers for the device search page that pick a bearer from a DeviceInfo, build dialog
 * texts from string resources according to the bearer type, decide whether to show a turn-on toast
 * from per-setting results, and pack a device into an Intent's extras. Each helper throws
 * IllegalArgumentException when a required argument is null. findConnectBearerInfo is built on
 * findBearerInfo, and the other helpers stand alone.
 */
package com.sonyericsson.extras.liveware.devicesearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.util.Pair;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.devicesearch.bearer.BearerInfo;
import com.sonyericsson.extras.liveware.devicesearch.device.DeviceInfo;
import com.sonyericsson.extras.liveware.utils.Dbg;

import java.util.List;

/**
 * The supporting methods for DeviceSearchPageActivity
 */
public class DeviceSearchPageActivityUtil {
    private static final String LOG_PREFIX = "[" + "DeviceSearchPageActivityUtil" + "]";

    /**
     * Returns the first bearer in the device's list whose type equals the given type, or null when
     * none matches or the list is empty. The list is iterated directly, so getBearerInfoList must
     * not return null.
     */
    static BearerInfo findBearerInfo(final DeviceInfo deviceInfo, final BearerInfo.Type type) {
        if (deviceInfo == null) {
            throw new IllegalArgumentException("deviceInfo is null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }

        final List<BearerInfo> bearerInfos = deviceInfo.getBearerInfoList();
        for (final BearerInfo bearerInfo : bearerInfos) {
            if (bearerInfo.getType() == type) {
                return bearerInfo;
            }
        }
        return null;
    }

    /**
     * Prefers Wi-Fi Display over Bluetooth. A device with both bearers yields the Wi-Fi Display
     * one, and a device with only DLNA bearers yields null.
     */
    static BearerInfo findConnectBearerInfo(final DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            throw new IllegalArgumentException("deviceInfo is null");
        }

        BearerInfo bearerInfo = findBearerInfo(deviceInfo, BearerInfo.Type.WIFI_DISPLAY);
        if (bearerInfo == null) {
            bearerInfo = findBearerInfo(deviceInfo, BearerInfo.Type.BLUETOOTH);
        }

        return bearerInfo;
    }

    /**
     * Returns the pair (title, message). For WIFI_DISPLAY the message is the Bravia or TV variant
     * with the device name inserted. A null type is handled like BLUETOOTH and gets the add-device
     * texts, while any other type throws RuntimeException.
     */
    static Pair<String, String> createMessageForDeviceSetupDialog(final Context context,
            final DeviceInfo deviceInfo, final BearerInfo.Type type) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (deviceInfo == null) {
            throw new IllegalArgumentException("deviceInfo is null");
        }

        String title = "";
        String message = "";

        Resources res = context.getResources();
        if (type == BearerInfo.Type.WIFI_DISPLAY) {
            if (deviceInfo.isBravia()) {
                message = res.getString(R.string.smartconnect_strings_dialog_setup_for_bravia_message_txt,
                        deviceInfo.getName());
            } else {
                message = res.getString(R.string.smartconnect_strings_dialog_setup_for_tv_message_txt,
                        deviceInfo.getName());
            }
            title = res.getString(R.string.smartconnect_strings_dialog_setup_title_txt);
        } else if (type == BearerInfo.Type.BLUETOOTH || type == null) {
            message = res.getString(R.string.smartconnect_strings_dialog_add_device_messgae_txt,
                    deviceInfo.getName());
            title = res.getString(R.string.smartconnect_strings_dialog_add_device_title_txt);
        } else {
            // Should not come here.
            throw new RuntimeException("illegal path");
        }

        return new Pair<String, String>(title, message);
    }

    /**
     * Unlike the setup dialog, a null type throws here. Only WIFI_DISPLAY and BLUETOOTH have
     * texts, so a DLNA type reaches the default branch and throws.
     */
    static String createMessageForCouldNotConnectDialog(final Context context,
            final DeviceInfo deviceInfo, final BearerInfo.Type type) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (deviceInfo == null) {
            throw new IllegalArgumentException("deviceInfo is null");
        }
        if (type == null) {
            throw new IllegalArgumentException("connectType is null");
        }

        String message = "";

        Resources res = context.getResources();
        switch (type) {
            case WIFI_DISPLAY:
                if (deviceInfo.isBravia()) {
                    message = res.getString(R.string.smartconnect_strings_dialog_not_conncect_bravia_txt);
                } else {
                    message = res.getString(R.string.smartconnect_strings_dialog_not_conncect_nonbravia_txt);
                }
                break;

            case BLUETOOTH:
                message = res.getString(R.string.smartconnect_strings_dialog_not_conncect_bluetooth_txt);
                break;

            default:
                // Should not come here.
                throw new RuntimeException("illegal type = " + type);
        }
        return message;
    }

    /**
     * Returns true if at least one turn on succeeded and all results are resolved,
     * otherwise false.
     */
    static boolean isShowTurnOnToast(final List<Pair<Boolean, Boolean>> results) {
        if (results == null) {
            throw new IllegalArgumentException("results is null");
        }

        boolean wasSucceededAtSomewhere = false;
        boolean isResolvedAll = true;

        for (final Pair<Boolean, Boolean> result : results) {
            if (result.first) {
                wasSucceededAtSomewhere = true;
            }
            if (!result.second) {
                isResolvedAll = false;
            }
        }
        // The non-short-circuit & on two booleans gives the same result as && here.
        return wasSucceededAtSomewhere & isResolvedAll;
    }

    /**
     * Both the display-name and identify-name extras carry getName(). The search-origin extra is
     * the calling package, which Android reports as null when the activity was not started with
     * startActivityForResult.
     */
    static Intent putIntentExtra(final Activity activity, final DeviceInfo deviceInfo) {
        if (activity == null || deviceInfo == null) {
            throw new IllegalArgumentException("activity/deviceInfo is null");
        }

        final Intent intent = new Intent();
        intent.putExtra("com.sonymobile.smartconnect.EXTRA_DEVICE_DISPLAY_NAME", deviceInfo.getName());
        intent.putExtra("com.sonymobile.smartconnect.EXTRA_DEVICE_IDENTIFY_NAME", deviceInfo.getName());
        intent.putExtra("com.sonymobile.smartconnect.EXTRA_DEVICE_CATEGORY", deviceInfo.getType());
        intent.putExtra("com.sonymobile.smartconnect.EXTRA_DEVICE_MANUFACTURER",deviceInfo.getManufacturer());
        intent.putExtra("com.sonymobile.smartconnect.EXTRA_DEVICE_SEARCH_ORIGIN", activity.getCallingPackage());

        final List<BearerInfo> bearerInfos = deviceInfo.getBearerInfoList();
        // Exactly one bearer is required, so the loop below runs once. A device with zero bearers
        // or with several bearers throws instead.
        if (bearerInfos.size() != 1) {
            throw new RuntimeException("bearerInfos size is unexpected");
        }
        for (final BearerInfo bearerInfo : bearerInfos) {
            switch (bearerInfo.getType()) {
                case WIFI_DISPLAY:
                    // For Wi-Fi Display the parcelable is a WifiP2pDevice, whose deviceAddress
                    // becomes the unique id. The connection type is 5.
                    final WifiP2pDevice wifiP2pDevice =
                            (WifiP2pDevice)bearerInfo.getParcelableValue("parcelable_key");
                    intent.putExtra("com.sonymobile.smartconnect.EXTRA_DEVICE_UNIQUE_ID", wifiP2pDevice.deviceAddress);
                    intent.putExtra("com.sonymobile.smartconnect.EXTRA_CONNECTION_TYPE", 5);
                    break;
                // For DLNA_DMR the parcelable is a Bundle holding "id" and an int "capability".
                // The capability is widened to long for the cookie extra, and the connection type
                // is 2.
                case DLNA_DMR:
                    final Bundle dmrBundle =
                            (Bundle)bearerInfo.getParcelableValue("parcelable_key");
                    intent.putExtra("com.sonymobile.smartconnect.EXTRA_DEVICE_UNIQUE_ID", dmrBundle.getString("id"));
                    intent.putExtra("com.sonymobile.smartconnect.EXTRA_CONNECTION_TYPE", 2);
                    intent.putExtra("com.sonymobile.smartconnect.EXTRA_DEVICE_COOKIE", (long)dmrBundle.getInt("capability"));
                    // The icon is attached only when it exists and has not been recycled, because
                    // a recycled Bitmap cannot be put into the intent for later use.
                    if (deviceInfo.getIcon() != null && !deviceInfo.getIcon().isRecycled()) {
                        intent.putExtra("com.sonymobile.smartconnect.EXTRA_DEVICE_ICON_DATA", deviceInfo.getIcon());
                    }
                    break;
                // DLNA_DMS matches DMR except that the connection type is 3 and no cookie extra is
                // added.
                case DLNA_DMS:
                    final Bundle dmsBundle =
                            (Bundle)bearerInfo.getParcelableValue("parcelable_key");
                    intent.putExtra("com.sonymobile.smartconnect.EXTRA_DEVICE_UNIQUE_ID", dmsBundle.getString("id"));
                    intent.putExtra("com.sonymobile.smartconnect.EXTRA_CONNECTION_TYPE", 3);
                    if (deviceInfo.getIcon() != null && !deviceInfo.getIcon().isRecycled()) {
                        intent.putExtra("com.sonymobile.smartconnect.EXTRA_DEVICE_ICON_DATA", deviceInfo.getIcon());
                    }
                    break;
                // Bluetooth reads only "id" from its Bundle, sets the connection type to 4, and
                // attaches no icon.
                case BLUETOOTH:
                    final Bundle bluetoothBundle =
                    (Bundle)bearerInfo.getParcelableValue("parcelable_key");
                    intent.putExtra("com.sonymobile.smartconnect.EXTRA_DEVICE_UNIQUE_ID", bluetoothBundle.getString("id"));
                    intent.putExtra("com.sonymobile.smartconnect.EXTRA_CONNECTION_TYPE", 4);
                    break;
                // Any other bearer type is only logged, so the returned intent has no unique-id or
                // connection-type extra.
                default:
                    if (Dbg.d()) Dbg.d(Constants.Config.TAG + LOG_PREFIX + "putIntentExtra : " + "unknown type");
                    break;
            }
        }
        return intent;
    }
}
