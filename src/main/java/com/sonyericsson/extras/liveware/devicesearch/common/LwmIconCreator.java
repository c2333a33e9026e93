/*
 * Reads device icons from the SmartConnect devices provider at the light-theme URI. Each lookup
 * queries the provider, reads the device_icon_data blob from the first row and decodes it into a
 * Bitmap, closing the cursor in every case. Accessory lookups by identify name return null when
 * nothing usable is found. General lookups by category and connection type instead fall back to a
 * bundled drawable chosen by connection type.
 */
package com.sonyericsson.extras.liveware.devicesearch.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.utils.Dbg;
import com.sonymobile.smartconnect.internal.SmartConnectAPI;

/**
 * LWMからアイコンを取得するクラス
 *
 */
class LwmIconCreator implements IconCreator {

    /** ログ用のプレフィックス */
    private static final String LOG_PREFIX = "[LwmIconCreator]";

    /**
     * Placeholders are bound in order by getSonyAccessoryCursor: the identify name, then "0" for
     * configured.
     */
    private static final String SONY_SELECTION = "device_identify_name= ? and configured= ?";

    /**
     * Bound in order to the category, the connection type and two manufacturer values, "0" and
     * "2"; a row matches if its manufacturer equals either value.
     */
    private static final String GENERAL_SELECTION =
            "device_category= ? and connection_type= ? and ( manufacturer= ? or manufacturer= ? )";

    /** 空 */
    private static final int EMPTY = 0;

    private Context mContext;

    /**
     * コンストラクタ
     * @param context
     */
    LwmIconCreator(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        mContext = context;
    }

    @Override
    public Bitmap getSonyAccessoryIcon(String identifyName) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX
                    + "getSonyAccessoryIcon");
        }

        // A null name is rejected before any query, unlike LocalIconCreator, which accepts any
        // name.
        if (identifyName == null) {
            throw new IllegalArgumentException("device name is null");
        }

        // 指定したデバイス名のデバイス情報を取得する
        Cursor cursor = getSonyAccessoryCursor(mContext, identifyName);

        Bitmap ret = null;
        // A null cursor, including one left by a caught IllegalArgumentException, gives null here
        // with no fallback icon.
        if (cursor == null) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX
                        + "getSonyAccessoryIcon : "
                        + "sony accessory cursor is null");
            }
        } else {
            try {
                if (!isCursorEmpty(cursor)) {
                    ret = getIconBitmap(cursor);
                }
            } finally {
                // Closed in finally so the cursor is released even if reading or decoding the blob
                // throws.
                cursor.close();
            }
        }
        return ret;
    }

    @Override
    public Bitmap getGeneralDeviceIcon(int deviceCategory, int connectionType) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX
                    + "getGeneralDeviceIcon");
        }

        // 引数の条件でデバイス情報を取得する
        Cursor cursor = getGeneralDeviceCursor(mContext, deviceCategory,
                connectionType);

        Bitmap ret = null;
        if (cursor == null) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX
                        + "getGeneralDeviceIcon : "
                        + "general device cursor is null");
            }
            // Every failure path of the general lookup ends in getDefaultIconBitmap, so this
            // method returns a drawable-based icon when the provider has none.
            ret = getDefaultIconBitmap(connectionType);
        } else {
            try {
                if (isCursorEmpty(cursor)) {
                    ret = getDefaultIconBitmap(connectionType);
                } else {
                    ret = getIconBitmap(cursor);
                    // A row without a usable blob, or bytes that BitmapFactory cannot decode, also
                    // falls back to the default icon.
                    if (ret == null) {
                        ret = getDefaultIconBitmap(connectionType);
                    }
                }

            } finally {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * デバイス名を元にデバイス情報を取得する
     * @param context
     * @param deviceName デバイス名
     * @return デバイス情報
     */
    private Cursor getSonyAccessoryCursor(Context context, String deviceName) {

        Cursor c = null;
        try {
            // Matches only rows with the given identify name whose configured value equals "0".
            c = context.getContentResolver().query(SmartConnectAPI.SmartConnectDevices.LIGHT_THEME_URI,
                    null,
                    SONY_SELECTION,
                    new String[] {
                            deviceName,
                            String.valueOf(0)
                    },
                    null);
        } catch (IllegalArgumentException e) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX
                        + "getSonyAccessoryCursor : "
                        + "SCA dose not correspond to UXP AIR ");
            }
        }
        return c;
    }

    /**
     * カテゴリと接続方法を元にデバイス情報を取得する
     * @param context
     * @param deviceCategory デバイスカテゴリ
     * @param connectionType 接続方法
     * @return デバイス情報
     */
    private Cursor getGeneralDeviceCursor(Context context, int deviceCategory, int connectionType) {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX
                    + "getGeneralDeviceCursor");
        }

        Cursor c = null;
        try {
            // Selection arguments are strings, so the integers are bound as decimal text; for
            // example, category 5 and connection type 4 become "5" and "4".
            c = context.getContentResolver().query(SmartConnectAPI.SmartConnectDevices.LIGHT_THEME_URI,
                    null,
                    GENERAL_SELECTION,
                    new String[] {
                            String.valueOf(deviceCategory),
                            String.valueOf(connectionType),
                            String.valueOf(0),
                            String.valueOf(2)
                    },
                    null);
        } catch (IllegalArgumentException e) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX
                        + "getGeneralDeviceCursor : "
                        + "SCA dose not correspond to UXP AIR ");
            }
        }
        return c;
    }

    /**
     * カーソル（デバイス情報）からアイコン情報を取得し、Bitmapにして返す。
     * アイコンが無い場合はnull
     * @param cursor
     * @return アイコンのBitmap
     */
    private Bitmap getIconBitmap(Cursor cursor) {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX
                    + "getIconBitmap");
        }

        Bitmap ret = null;
        // getColumnIndex returns -1 when the result has no such column, and this method then
        // returns null.
        int iconCol = cursor.getColumnIndex("device_icon_data");
        if (iconCol == -1) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX
                        + "getIconBitmap : "
                        + "icon data column is not found");
            }
        } else {
            // A fresh cursor sits before its first row, so it must be moved before getBlob. Only
            // the first row is read, even if several rows match.
            cursor.moveToFirst();
            byte[] b = cursor.getBlob(iconCol);
            if (b == null) {
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage" + LOG_PREFIX
                            + "getIconBitmap : "
                            + "icon data is not found (byte[] is null)");
                }
            } else {
                // decodeByteArray returns null for bytes that are not a decodable image, and
                // callers treat that like a missing icon.
                ret = BitmapFactory.decodeByteArray(b, 0, b.length);
            }
        }
        return ret;
    }

    /**
     * 接続方式から、デフォルトアイコンを取得する
     * @param connectionType 接続方式
     * @return デフォルトアイコンのbitmap
     */
    private Bitmap getDefaultIconBitmap(int connectionType) {

        int res;
        // Uses the same connection-type mapping as LocalIconCreator's fallback. For example, 2
        // gives the renderer icon and any unlisted type gives the default icon.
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

        return BitmapFactory.decodeResource(mContext.getResources(), res);
    }

    /**
     * カーソルが空（情報が無い）場合はtrue
     * @param cursor カーソル
     * @return 空の場合はtrue
     */
    private boolean isCursorEmpty(Cursor cursor) {

        boolean ret = false;
        // A count of 0 means the query matched no rows. Callers check this before getIconBitmap,
        // so moveToFirst is never used on an empty result.
        if (cursor.getCount() == EMPTY) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX
                        + "isCursorEmpty : cursor is empty");
            }
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

}
