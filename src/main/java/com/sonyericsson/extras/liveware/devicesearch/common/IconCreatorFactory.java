/*
 * Picks an IconCreator on each call by probing the SmartConnect light-theme devices URI. If the
 * query yields a cursor, icons come from that provider through LwmIconCreator. Otherwise they come
 * from bundled drawables through LocalIconCreator.
 */
package com.sonyericsson.extras.liveware.devicesearch.common;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.extras.liveware.utils.Dbg;
import com.sonymobile.smartconnect.internal.SmartConnectAPI;

/**
 * 各環境に合ったアイコン取得クラスを返すクラス。
 * LWMが存在する環境の場合は、そこからアイコン情報を取得する。
 * LWMが無い場合は、リソースからアイコン情報を取得する。
 *
 */
public class IconCreatorFactory {

    /** ログ用のプレフィックス */
    private static final String LOG_PREFIX = "[IconCreatorFactory]";

    /**
     * アイコン取得クラスを生成する
     * @param context
     * @return アイコン取得クラス
     */
    public static IconCreator createIconFactory(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        IconCreator iconCreator = null;
        // Each call runs a fresh provider query, and nothing is cached between calls.
        if (isAvailableLwm(context)) {
            iconCreator = new LwmIconCreator(context);
        } else {
            iconCreator = new LocalIconCreator(context);
        }
        return iconCreator;
    }

    /**
     * LWMが有効かどうかを調べる。
     * @param context
     * @return trueの場合は有効
     */
    private static boolean isAvailableLwm(Context context) {

        Cursor c = null;
        try {
            // An IllegalArgumentException from the query is logged and leaves c null, which counts
            // as unavailable.
            c = context.getContentResolver().query(SmartConnectAPI.SmartConnectDevices.LIGHT_THEME_URI,
                    null, null, null, null);
        } catch (IllegalArgumentException e) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX
                        + "isAvailableLwm : "
                        + "SCA dose not correspond to UXP AIR ");
            }
        }

        boolean ret = false;
        if (c == null) {
            ret = false;
        } else {
            // Only the existence of a cursor matters, so it is closed without reading rows; an
            // empty cursor still counts as available.
            c.close();
            ret = true;
        }
        return ret;
    }

}
