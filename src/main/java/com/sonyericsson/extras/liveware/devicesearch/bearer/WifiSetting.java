/*
 * Tries to switch Wi-Fi on and reports the outcome through the listener's notifyTurnOnCompleted as
 * two flags: a success flag and whether Wi-Fi is enabled. On JELLY_BEAN and later, when Wi-Fi is
 * off, it registers a receiver for Wi-Fi state broadcasts, asks WifiManager to enable Wi-Fi, and
 * arms a ten-second timeout on a Handler. The first of three events ends the attempt: an immediate
 * check, an ENABLED or UNKNOWN broadcast, or the timeout. turnOnCompleted is the single exit; it
 * unregisters the receiver and clears pending Handler callbacks before notifying.
 */
package com.sonyericsson.extras.liveware.devicesearch.bearer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.sonyericsson.extras.liveware.utils.Dbg;

/**
 * サービスがONになっているかどうかを確認し、
 * OFFの場合ONに出来るかどうかナビゲーションを行う。
 *
 */
public class WifiSetting extends AbstractSetting {

    private static final String LOG_PREFIX = "[WifiSetting]";

    /**
     * Milliseconds, as Handler.postDelayed expects, so 10000 is a ten-second wait for an ENABLED
     * broadcast.
     */
    private static final int TIME_OUT = 10000;

    private Context mContext;
    private WifiManager mWifiManager;
    /**
     * Non-null only while an attempt waits for a state broadcast; registerBroadcastReceiver
     * refuses to run while it is set.
     */
    private WifiBroadcastReceiver mWifiBroadcastReceiver = null;
    private Handler mHandler = null;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public WifiSetting(Context context) {

        super();

        // The Handler is bound to the constructing thread's looper, so the timeout Runnable runs
        // on that thread.
        mHandler = new Handler();

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        mContext = context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void dispose() {

        unregisterBroadcastReceiver();
        // Drops a pending timeout so it cannot report after disposal.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public Setting.Type getType() {
        return Setting.Type.WIFI;
    }

    @Override
    public void turnOn() {

        if (mWifiManager == null) {
            turnOnCompleted(false, false);
        } else {

            // Below JELLY_BEAN no enabling is attempted and the current state is reported with a
            // false success flag. For example, if Wi-Fi is already on the result is (false, true).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                turnOnCompleted(false, mWifiManager.isWifiEnabled());
            } else {

                if (mWifiManager.isWifiEnabled()) {
                    turnOnCompleted(false, true);
                } else {
                    // Registered before setWifiEnabled so a state broadcast sent right after the
                    // request is not missed.
                    registerBroadcastReceiver();
                    if (mWifiManager.setWifiEnabled(true) == false) {
                        turnOnCompleted(false, false);
                    } else {

                        // If the switch has already taken effect, success is reported at once and
                        // no timeout is armed.
                        if (mWifiManager.isWifiEnabled()) {
                            turnOnCompleted(true, true);
                        } else {

                            // If no ENABLED or UNKNOWN broadcast arrives within TIME_OUT, the
                            // attempt fails; a broadcast that finishes first removes this Runnable
                            // via turnOnCompleted.
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (Dbg.d()) {
                                        Dbg.d("DeviceSearchPage" + LOG_PREFIX
                                                + "Turn on intent is not received.");
                                    }
                                    turnOnCompleted(false, false);
                                }

                            }, TIME_OUT);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void cancel() {

        // 現状は特に何もしない。
        // 端末のオンオフを元に戻したい場合（開始時にオフだったのを、オンにしたなど）は、オフに戻す処理を追記する必要がある。

    }

    /**
     *起動完了時に呼び出すべき処理
     * @param state trueは成功、falseは失敗を表す
     * @param enabled 有効になっている場合はtrue
     */
    protected void turnOnCompleted(boolean state, boolean enabled) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "turnOnCompleted"
                    + " : state = " + state
                    + " enabled = " + enabled);
        }
        // Cleaning up before notifying means a late broadcast or timer cannot report the same
        // attempt a second time.
        unregisterBroadcastReceiver();
        mHandler.removeCallbacksAndMessages(null);
        getListener().notifyTurnOnCompleted(this, state, enabled);
    }

    /**
     * ブロードキャストレシーバを登録する。
     */
    protected void registerBroadcastReceiver() {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "registerBroadcastReceiver");
        }

        if (mWifiBroadcastReceiver != null) {
            // turnOn must not start a new attempt before the previous one has reported completion.
            throw new RuntimeException("mWifiBroadcastReceiver is not null");
        }

        mWifiBroadcastReceiver = new WifiBroadcastReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mWifiBroadcastReceiver, filter);
    }

    /**
     * ブロードキャストレシーバを解除する。
     */
    private void unregisterBroadcastReceiver() {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "unregisterBroadcastReceiver");
        }

        if (mWifiBroadcastReceiver != null) {
            mContext.unregisterReceiver(mWifiBroadcastReceiver);
            mWifiBroadcastReceiver = null;
        }

    }

    /**
     * Wifiの状態が変化したら呼び出される。
     * @param state 状態を表す
     */
    private void onWifiStateChanged(int state) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "onWifiStateChanged : " + state);
        }
        switch (state) {
            case WifiManager.WIFI_STATE_ENABLED:
                turnOnCompleted(true, true);
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
                turnOnCompleted(false, false);
                break;
            // ENABLING, DISABLING and DISABLED are ignored, so the attempt stays open until
            // ENABLED, UNKNOWN or the timeout.
            default:
                break;
        }
    }

    private class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
                        && mWifiManager != null) {
                    // Reads the current state from WifiManager rather than from the intent's
                    // extras.
                    onWifiStateChanged(mWifiManager.getWifiState());
                }
            }
        }
    }
}
