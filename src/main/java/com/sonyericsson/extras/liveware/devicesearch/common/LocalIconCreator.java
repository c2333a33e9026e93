/*
 * Supplies device icons from the app's own drawables. There are no accessory icons here, and
 * getSonyAccessoryIcon always returns null. General icons are chosen by device category first and,
 * for categories without their own icon, by connection type. The chosen resource is then decoded
 * into a Bitmap.
 */
package com.sonyericsson.extras.liveware.devicesearch.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.utils.Dbg;

/**
 * LWMがいない場合の画像取得クラス
 *
 */
class LocalIconCreator implements IconCreator {

    /** ログ用のプレフィックス */
    private static final String LOG_PREFIX = "[LocalIconCreator]";

    private Context mContext;

    /**
     * コンストラクタ
     * @param context
     */
    LocalIconCreator(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        mContext = context;
    }

    @Override
    public Bitmap getSonyAccessoryIcon(String identifyName) {
        // Callers get null for every identify name, null included, so they must handle a missing
        // accessory icon.
        return null;
    }

    @Override
    public Bitmap getGeneralDeviceIcon(int deviceCategory, int connectionType) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX
                    + "getGeneralDeviceIcon");
        }

        int res;
        // A listed category picks its icon regardless of connection type. For example, category 3
        // with connection type 4 still yields smartconnect_pc_device_icn.
        switch (deviceCategory) {
            case 1:
                res = R.drawable.smartconnect_tv_device_icn;
                break;
            case 2:
                res = R.drawable.smartconnect_server_device_icn;
                break;
            case 3:
                res = R.drawable.smartconnect_pc_device_icn;
                break;
            case 4:
                res = R.drawable.smartconnect_camera_device_icn;
                break;
            case 5:
                res = R.drawable.smartconnect_headset_device_icn;
                break;
            case 6:
                res = R.drawable.smartconnect_headphone_device_icn;
                break;
            case 7:
                res = R.drawable.smartconnect_speaker_device_icn;
                break;
            case 8:
                res = R.drawable.smartconnect_mouse_device_icn;
                break;
            case 9:
                res = R.drawable.smartconnect_keyboard_device_icn;
                break;
            case 18:
                res = R.drawable.smartconnect_phone_device_icn;
                break;
            default:
                // Reached only for categories not listed above. For example, category 12 with
                // connection type 4 gives the bluetooth icon, and with connection type 7 the
                // default icon. LwmIconCreator's default icons use the same mapping.
                switch (connectionType) {
                    case 4:
                        res = R.drawable.smartconnect_bluetooth_device_icn;
                        break;
                    case 5:
                        res = R.drawable.smartconnect_miracast_device_icn;
                        break;
                    case 3:
                        res = R.drawable.smartconnect_server_device_icn;
                        break;
                    case 2:
                        res = R.drawable.smartconnect_renderer_device_icn;
                        break;
                    default:
                        res = R.drawable.smartconnect_default_device_icn;
                        break;
                }
                break;
        }

        // The resource is decoded again on every call; no Bitmap is kept.
        return BitmapFactory.decodeResource(mContext.getResources(), res);
    }
}
