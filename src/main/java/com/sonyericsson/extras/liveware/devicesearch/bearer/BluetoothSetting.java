/*
 * Turns on Bluetooth through the default adapter and reports the outcome to the listener from
 * getListener(), always through turnOnCompleted. turnOn settles at once when there is no adapter,
 * when the adapter is already on, when enable() is refused, or when the adapter is on right after
 * enable(). Otherwise it registers a receiver for adapter state changes and posts a ten-second
 * timeout. Whichever of STATE_ON, STATE_OFF or the timeout comes first ends the wait, because
 * turnOnCompleted then drops both the receiver and every pending handler callback.
 */
package com.sonyericsson.extras.liveware.devicesearch.bearer;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.sonyericsson.extras.liveware.utils.Dbg;

/**
 * Class for turning on Bluetooth.
 */
public class BluetoothSetting extends AbstractSetting {

    private static final String LOG_PREFIX = "[BluetoothSetting]";
    /**
     * Ten seconds (10,000 ms) to wait for a final state broadcast before turnOn reports failure.
     */
    private static final int TIME_OUT = 1000 * 10;

    /**
     * Non-null only while a turnOn waits for a state broadcast. registerBroadcastReceiver throws
     * if it is already set, so a second turnOn during that wait fails.
     */
    private BluetoothBroadcastReceiver mBluetoothBroadcastReceiver = null;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * this object, and the timeout runnable runs there.
     */
    private Handler mHandler = new Handler();
    private Context mContext;

    /**
     * Constructor.
     *
     * @param context The context (must not be null).
     */
    public BluetoothSetting(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }

        mContext = context;
        // Null on devices without Bluetooth; turnOn and the receiver both check for that before
        // using the adapter.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void dispose() {
        // Ends a pending turnOn without any listener call, since both the receiver and the timeout
        // are removed.
        unregisterBroadcastReceiver();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType() {
        return Type.BLUETOOTH;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void turnOn() {

        if (mBluetoothAdapter == null) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage"
                        + LOG_PREFIX
                        + "Bluetooth is not supported on device.");
            }

            // BT is not supported on the device.
            turnOnCompleted(false, false);
            return;
        }

        // Already on is reported as (false, true): successful but not turned on now. No receiver
        // is registered on this path.
        if (mBluetoothAdapter.isEnabled()) {
            // BT is already turned on, no need to do anything.
            turnOnCompleted(false, true);
            return;
        }

        // Registered before enable() so that a STATE_ON broadcast sent soon after the call is not
        // missed.
        registerBroadcastReceiver();

        // When enable() returns false the request was not started; turnOnCompleted also
        // unregisters the receiver registered just above.
        if (!mBluetoothAdapter.enable()) {
            // Failed to turn on BT.
            turnOnCompleted(false, false);
            return;
        }

        // isEnabled might be true here (if it turns on very fast), so check it once more.
        if (mBluetoothAdapter.isEnabled()) {
            // BT has been turned on already.
            turnOnCompleted(true, true);
            return;
        }

        // Still turning on: if neither STATE_ON nor STATE_OFF arrives within TIME_OUT, this
        // runnable reports (false, false). Otherwise turnOnCompleted removes it before it runs.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage"
                            + LOG_PREFIX
                            + "Turn on intent is not received.");
                }

                turnOnCompleted(false, false);
            }
        }, TIME_OUT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel() {
        // not implemented
    }

    /**
     * Call the listener.
     *
     * @param initializedNow TRUE if initialized now, FALSE if initialized before.
     * @param success        TRUE if initialized successfully, FALSE if initialization failed.
     */
    private void turnOnCompleted(boolean initializedNow, boolean success) {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage"
                    + LOG_PREFIX
                    + "turnOnCompleted : "
                    + "state = " + initializedNow
                    + " enabled = " + success);
        }

        //unregister receiver
        unregisterBroadcastReceiver();

        // Remove the pending time-out callback.
        mHandler.removeCallbacksAndMessages(null);

        // Runs after the cleanup above, so a listener that calls turnOn again from this callback
        // finds no receiver registered.
        getListener().notifyTurnOnCompleted(this, initializedNow, success);
    }

    /**
     * Register a BroadcastReceiver to Android.
     */
    private void registerBroadcastReceiver() {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage"
                    + LOG_PREFIX
                    + "registerBroadcastReceiver");
        }

        if (mBluetoothBroadcastReceiver != null) {
            throw new RuntimeException("mBluetoothReceiver is not null");
        }

        mBluetoothBroadcastReceiver = new BluetoothBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBluetoothBroadcastReceiver, intentFilter);
    }

    /**
     * Unregister the BroadcastReceiver.
     */
    private void unregisterBroadcastReceiver() {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage"
                    + LOG_PREFIX
                    + "unregisterBroadcastReceiver");
        }

        // The null check lets this run more than once, e.g. from turnOnCompleted and then from
        // dispose, without unregistering twice.
        if (mBluetoothBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBluetoothBroadcastReceiver);
            mBluetoothBroadcastReceiver = null;
        }
    }

    /**
     * @param state Bluetooth State.
     */
    private void onBluetoothStateChanged(int state) {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage"
                    + LOG_PREFIX
                    + "onBluetoothStateChanged : " + state);
        }

        // Only the two final states end the wait. Intermediate states such as STATE_TURNING_ON
        // fall to default and keep waiting for the next broadcast or the timeout.
        switch (state) {

            case BluetoothAdapter.STATE_ON:
                turnOnCompleted(true, true);
                break;

            case BluetoothAdapter.STATE_OFF:
                turnOnCompleted(false, false);
                break;

            default:
                break;
        }

    }

    /**
     * Bluetooth state receiver class.
     */
    class BluetoothBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            String intentAction = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intentAction)) {

                if (mBluetoothAdapter == null) {
                    return;
                }

                // The state is read from the adapter, not from the intent extras, so it reflects
                // the adapter at delivery time.
                onBluetoothStateChanged(mBluetoothAdapter.getState());
            }

        }
    }
}
