/*
 * Runs wifi display search and connect by sending request broadcasts through
 * WifiDisplayAccessorUtil, reacting to the reply broadcasts, and reporting outcomes to the
 * listener from AbstractAccessor. The public search, connect and cancel calls, and each received
 * intent, are forwarded to the current State object, which decides whether to move to another
 * state. changeState disposes the old state before initializing the new one, so a timeout state's
 * pending runnable is cancelled as soon as that state is left. One receiver is registered when a
 * request state starts, kept through the following searching or connecting state, and unregistered
 * when IdleState starts or dispose runs.
 */
package com.sonyericsson.extras.liveware.devicesearch.bearer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;

import com.sonyericsson.extras.liveware.devicesearch.outside.WfdIntents;
import com.sonyericsson.extras.liveware.utils.Dbg;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to manage WifiDisplay accessories.
 */
public class WifiDisplayAccessor extends AbstractAccessor {

    /** log. */
    private static final String LOG_PREFIX = "[WifiDisplayAccessor]";

    /** time for connect operation. */
    private static final int WAIT_TIME_CONTROL_RESULT = 5000;

    /** time for search operation. */
    private static final int WAIT_TIME_SEARCH_DEVICE_LIST = 7000;

    /** Context. */
    private Context mContext;

    /** handler. */
    private Handler mHandler = new Handler();

    /** broadcatReceiver. */
    private BroadcastReceiver mBroadcastReceiver = null;

    /** state. */
    private State mState;

    /**
     * Constructor.
     *
     * @param context Context
     */
    /* package */WifiDisplayAccessor(Context context) {
        // Every state relies on mContext to register receivers and send broadcasts, so a null
        // context is refused up front.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        mContext = context;
        // Starting in IdleState lets search and connect act right after construction;
        // IdleState.initialize finds no receiver to unregister yet.
        changeState(new IdleState());
    }

    /**
     * Changes current state.
     *
     * @param state intended state.
     */
    private void changeState(State state) {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "changeState<in> state = "
                    + state.getClass().getSimpleName());
        }
        // mState is null only on the call from the constructor, so on every later transition the
        // old state's dispose runs before the new state's initialize.
        if (mState != null) {
            mState.dispose();
        }
        mState = state;
        mState.initialize();
    }

    /**
     * dispose.
     */
    @Override
    public void dispose() {
        // NullState only logs search, connect and cancel, so calls after dispose have no effect;
        // its initialize does not release the receiver, which is why that is done explicitly
        // below.
        changeState(new NullState());
        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        // A null token clears every callback and message on this handler, including any timeout
        // runnable still queued.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * getType.
     */
    @Override
    public Accessor.Type getType() {
        return Accessor.Type.WIFI_DISPLAY;
    }

    /**
     * search device from tv set top box.
     */
    @Override
    public void search() {
        // Only IdleState overrides search, so a search is started only from idle and is just
        // logged in any other state.
        mState.search();
    }

    /**
     * Connects to the device.
     */
    @Override
    public void connect(BearerInfo info) {
        // As with search, only IdleState acts on this, by moving to RequestConnectState with the
        // given info.
        mState.connect(info);
    }

    /**
     * Cancels search or connect.
     */
    @Override
    public void cancel() {
        // Cancel has effect in RequestSearchState, SearchingState, RequestConnectState and
        // ConnectingState; in IdleState and NullState it is only logged.
        mState.cancel();
    }

    /**
     * State.
     */
    class State {

        /**
         * initialize.
         */
        public void initialize() {
            // Every hook in this base class only logs, so each subclass reacts only to the events
            // it overrides and all other calls and notifications are dropped.
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#initialize<in> "
                        + this.getClass().getSimpleName());
            }
        }

        /**
         * dispose.
         */
        public void dispose() {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#dispose<in> "
                        + this.getClass().getSimpleName());
            }
        }

        /**
         * search devices.
         */
        public void search() {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#search<in> "
                        + this.getClass().getSimpleName());
            }
        }

        /**
         * connect device.
         *
         * @param info Bearer
         */
        public void connect(BearerInfo info) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#connect<in> "
                        + this.getClass().getSimpleName());
            }
        }

        /**
         * cancels connect or search.
         */
        public void cancel() {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#cancel<in> "
                        + this.getClass().getSimpleName());
            }
        }

        /**
         * Notifies state is changed.
         *
         * @param state WifiDisplay state.
         */
        public void notifyStateChanged(int state) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#notifyStateChanged<in> "
                        + this.getClass().getSimpleName());
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "state = " + state);
            }
        }

        /**
         * Notifies result of operation.
         *
         * @param mode 3 : start search; 4 : stop search; 5 : start connect; 6 : stop connect;
         *
         * @param result 1 : success; -1 : error;
         *
         */
        public void notifyControlResult(int mode, int result) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#notifyControlResult<in> "
                        + this.getClass().getSimpleName());
                Dbg.d(
                        "DeviceSearchPage" + LOG_PREFIX + "mode = " + mode + " result = "
                                + result);
            }
        }

        /**
         * Notifies list of all devices around smart connect.
         *
         * @param devices List<WifiP2pDevice> devices
         */
        public void notifyDeviceListUpdated(List<WifiP2pDevice> devices) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#notifyDeviceListUpdated<in> "
                        + this.getClass().getSimpleName());
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "devices size = "
                        + (devices != null ? String.valueOf(devices.size()) : null));
            }
        }

        /**
         * Notifies result of connection.
         *
         * @param result 1 : success; other values : failure;
         */
        public void notifyConnectionResult(int result) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "State#notifyConnectionResult<in> "
                        + this.getClass().getSimpleName());
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "result = " + result);
            }
        }
    }

    /**
     * IdleState.
     */
    class IdleState extends State {

        @Override
        public void initialize() {
            super.initialize();
            // Returning to idle ends any search or connect session, so the receiver registered by
            // a request state is released here; it is null when entered from the constructor.
            if (mBroadcastReceiver != null) {
                mContext.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
        }

        @Override
        public void search() {
            super.search();
            changeState(new RequestSearchState());
        }

        @Override
        public void connect(BearerInfo info) {
            super.connect(info);
            changeState(new RequestConnectState(info));
        }
    }

    /**
     * TimeoutState.
     */
    abstract class AbstractTimeoutState extends State implements Runnable {
        /**
         * The timeout is posted when the state object is built, just before changeState
         * initializes it, so the delay counts from entering the state; run() is the timeout action
         * of each subclass.
         */
        public AbstractTimeoutState(long delayMillis) {
            mHandler.postDelayed(this, delayMillis);
        }

        @Override
        public void dispose() {
            super.dispose();
            // Removing the runnable here means a timeout fires only while its own state is
            // current; any transition, successful or not, cancels it.
            mHandler.removeCallbacks(this);
        }
    }

    /**
     * RequestSearchState.
     */
    class RequestSearchState extends AbstractTimeoutState {

        public RequestSearchState() {
            super(WAIT_TIME_CONTROL_RESULT);
        }

        @Override
        public void initialize() {
            super.initialize();
            // Registered before startSearch sends the request, and kept through the move to
            // SearchingState, since only IdleState or dispose unregister it.
            mBroadcastReceiver = new WifiDisplayBroadcastReceiver();
            WifiDisplayAccessorUtil.registerReceiverForSearch(mContext, mBroadcastReceiver);
            WifiDisplayAccessorUtil.startSearch(mContext);
        }

        @Override
        public void cancel() {
            super.cancel();
            // Moving to IdleState first cancels the timeout and unregisters the receiver, so no
            // later reply is received after the listener is told the search completed; the stop
            // request is broadcast last.
            changeState(new IdleState());
            getListener().notifySearchCompleted(WifiDisplayAccessor.this);
            WifiDisplayAccessorUtil.stopSearch(mContext);
        }

        @Override
        public void run() {
            // Reached when no start-search control result arrived within WAIT_TIME_CONTROL_RESULT
            // (5000 ms); ends exactly like cancel.
            changeState(new IdleState());
            getListener().notifySearchCompleted(WifiDisplayAccessor.this);
            WifiDisplayAccessorUtil.stopSearch(mContext);
        }

        @Override
        public void notifyControlResult(int mode, int result) {
            super.notifyControlResult(mode, result);
            // Results for any other mode, or with a value that is neither SUCCEEDED nor FAILED,
            // are ignored and leave the timeout running.
            if (mode == WfdIntents.CONTROL_START_DEVICE_SEARCH) {
                if (result == WfdIntents.SUCCEEDED) {
                    changeState(new SearchingState());
                } else if (result == WfdIntents.FAILED) {
                    changeState(new IdleState());
                    getListener().notifySearchCompleted(WifiDisplayAccessor.this);
                }
            }
        }
    }

    /**
     * SearchingState.
     */
    class SearchingState extends AbstractTimeoutState {

        /** list of result. */
        private List<BearerInfo> mLastTimeBearerInfoList = new ArrayList<BearerInfo>();

        public SearchingState() {
            // The 7000 ms limit counts from entering this state and is not restarted by device
            // list updates, so the search ends then unless cancelled or disposed first.
            super(WAIT_TIME_SEARCH_DEVICE_LIST);
        }

        @Override
        public void cancel() {
            super.cancel();
            changeState(new IdleState());
            getListener().notifySearchCompleted(WifiDisplayAccessor.this);
            WifiDisplayAccessorUtil.stopSearch(mContext);
        }

        @Override
        public void run() {
            changeState(new IdleState());
            getListener().notifySearchCompleted(WifiDisplayAccessor.this);
            WifiDisplayAccessorUtil.stopSearch(mContext);
        }

        @Override
        public void notifyDeviceListUpdated(List<WifiP2pDevice> devices) {
            super.notifyDeviceListUpdated(devices);
            // Each update replaces the whole set: the BearerInfo objects reported last time are
            // passed as removed and the newly converted ones as found, even for devices in both,
            // e.g. lists A,B then B,C give removed [A,B] and found [B,C].
            List<BearerInfo> bearerInfoList = WifiDisplayAccessorUtil.convertBearerInfo(devices);
            getListener().notifyBearersRemovedAndFound(WifiDisplayAccessor.this,
                    mLastTimeBearerInfoList, bearerInfoList);
            // Kept so the next update can report these objects as removed; the first update passes
            // an empty removed list.
            mLastTimeBearerInfoList = bearerInfoList;

        }
    }

    /**
     * RequestConnectState.
     */
    class RequestConnectState extends AbstractTimeoutState {

        private WifiP2pDevice mDevice;

        public RequestConnectState(BearerInfo info) {
            super(WAIT_TIME_CONTROL_RESULT);
            // Read under the same "parcelable_key" that convertBearerInfo stores devices under; if
            // the info has no such value, mDevice is null and startConnect throws
            // IllegalArgumentException during initialize.
            mDevice = (WifiP2pDevice)(info
                    .getParcelableValue("parcelable_key"));
        }

        @Override
        public void initialize() {
            super.initialize();
            mBroadcastReceiver = new WifiDisplayBroadcastReceiver();
            // This receiver stays registered through ConnectingState, where the connection result
            // arrives.
            WifiDisplayAccessorUtil.registerReceiverForConnect(mContext, mBroadcastReceiver);
            WifiDisplayAccessorUtil.startConnect(mContext, mDevice);
        }

        @Override
        public void cancel() {
            super.cancel();
            // The listener gets false after IdleState has cancelled the timeout and released the
            // receiver; the stop-connect request is sent last.
            changeState(new IdleState());
            getListener().notifyConnectCompleted(WifiDisplayAccessor.this, false);
            WifiDisplayAccessorUtil.stopConnect(mContext);
        }

        @Override
        public void run() {
            // Reached when no start-connect control result arrived within 5000 ms, and reported as
            // a failed connection.
            changeState(new IdleState());
            getListener().notifyConnectCompleted(WifiDisplayAccessor.this, false);
            WifiDisplayAccessorUtil.stopConnect(mContext);
        }

        @Override
        public void notifyControlResult(int mode, int result) {
            super.notifyControlResult(mode, result);
            // Results for any other mode, or with any other value, are ignored and the timeout
            // keeps running.
            if (mode == WfdIntents.CONTROL_START_WIFI_DISPLAY) {
                if (result == WfdIntents.SUCCEEDED) {
                    // ConnectingState has no timeout, so from here the attempt ends only on a
                    // connection result, cancel or dispose.
                    changeState(new ConnectingState());
                } else if (result == WfdIntents.FAILED) {
                    changeState(new IdleState());
                    getListener().notifyConnectCompleted(WifiDisplayAccessor.this, false);
                }
            }
        }
    }

    /**
     * ConnectingState.
     */
    class ConnectingState extends State {

        @Override
        public void cancel() {
            super.cancel();
            changeState(new IdleState());
            getListener().notifyConnectCompleted(WifiDisplayAccessor.this, false);
            WifiDisplayAccessorUtil.stopConnect(mContext);
        }

        @Override
        public void notifyConnectionResult(int result) {
            super.notifyConnectionResult(result);
            // Any value other than SUCCEEDED, including the FAILED default used when the extra is
            // missing, is reported as a failed connection; both branches return to idle first.
            if (result == WfdIntents.SUCCEEDED) {
                changeState(new IdleState());
                getListener().notifyConnectCompleted(WifiDisplayAccessor.this, true);
            } else {
                changeState(new IdleState());
                getListener().notifyConnectCompleted(WifiDisplayAccessor.this, false);
            }
        }
    }

    /**
     * NullState.
     */
    class NullState extends State {
    }

    /**
     * WifiDisplayBroadcastReceiver.
     */
    class WifiDisplayBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "intent = " + intent.toString());
            }

            // Each intent goes to whichever state is current when it arrives, so one receiver
            // serves every state between registration and unregistration.
            String action = intent.getAction();
            if (action != null) {
                if ("com.sonymobile.tvout.wifidisplay.intent.action.WIFI_DISPLAY_STATE_CHANGED"
                        .equals(action)) {

                    // No state overrides notifyStateChanged, so this value, STATE_UNKNOWN when the
                    // extra is absent, is only logged.
                    int state = intent.getIntExtra(
                            "com.sonymobile.tvout.wifidisplay.intent.extra.WIFI_DISPLAY_STATE",
                            WfdIntents.STATE_UNKNOWN);
                    mState.notifyStateChanged(state);

                } else if ("com.sonymobile.tvout.wifidisplay.intent.action.CONTROL_RESULT_NOTIFIED"
                        .equals(action)) {

                    // Without the mode extra, CONTROL_UNKNOWN matches neither request state's
                    // check, so such a reply has no effect beyond logging.
                    int mode = intent.getIntExtra(
                            "com.sonymobile.tvout.wifidisplay.intent.extra.CONTROL_MODE",
                            WfdIntents.CONTROL_UNKNOWN);

                    int result = intent.getIntExtra(
                            "com.sonymobile.tvout.wifidisplay.intent.extra.CONTROL_RESULT",
                            WfdIntents.FAILED);

                    mState.notifyControlResult(mode, result);

                } else if ("com.sonymobile.tvout.wifidisplay.intent.action.WIFI_DISPLAY_DEVICE_LIST_UPDATED"
                        .equals(action)) {

                    List<WifiP2pDevice> allDeviceList;
                    allDeviceList = intent
                            .getParcelableArrayListExtra(
                                    "com.sonymobile.tvout.wifidisplay.intent.extra.ALL_DEVICE_LIST");
                    // A broadcast without the device list is dropped rather than passed on, as
                    // convertBearerInfo would throw IllegalArgumentException on null.
                    if (allDeviceList != null) {
                        mState.notifyDeviceListUpdated(allDeviceList);
                    }
                } else if ("com.sonymobile.tvout.wifidisplay.intent.action.CONNECTION_RESULT_NOTIFIED"
                        .equals(action)) {

                    int result = intent.getIntExtra(
                            "com.sonymobile.tvout.wifidisplay.intent.extra.CONNECTION_RESULT",
                            WfdIntents.FAILED);

                    mState.notifyConnectionResult(result);
                }
            }
        }
    }
}
