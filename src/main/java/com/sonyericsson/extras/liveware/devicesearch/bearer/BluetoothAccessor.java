package com.sonyericsson.extras.liveware.devicesearch.bearer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;

import com.sonyericsson.extras.liveware.actions.bluetooth.a2dp.ReflectedBluetoothClass;
import com.sonyericsson.extras.liveware.utils.Dbg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bluetooth accessor bearer implementation. The accessor encapsulates the
 * business logic required to perform the various tasks that a bearer operation
 * can be involved in. The bearer is involving in the below tasks:
 * <ul>
 * <li>Searching for devices</li>
 * <li>Pairing with the devices</li>
 * </ul>
 */
public class BluetoothAccessor extends AbstractAccessor {
    private static final String LOG_PREFIX = "[BluetoothAccessor]";
    private static final String[] INTENT_FILTERS_FOR_SEARCH = {
            BluetoothDevice.ACTION_FOUND,
            BluetoothDevice.ACTION_NAME_CHANGED,
            BluetoothAdapter.ACTION_DISCOVERY_STARTED,
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED, };

    private static final String[] INTENT_FILTERS_FOR_CONNECT = {
            BluetoothDevice.ACTION_BOND_STATE_CHANGED, };
    
    /**
     * Time to wait for search timeout.
     */
    private static final int WAIT_TIME_FOR_SEARCH = 20000;

    /**
     * Time to wait in case of discovery not finished message from BT.
     */
    private static final int WAIT_TIME_FOR_SEARCH_LIMIT = WAIT_TIME_FOR_SEARCH + 10000;

    /**
     * Indicate that type of device is unknown.
     */
    private static final int UNKNOWN_TYPE = -1;

    /**
     * Context for this application.
     */
    private Context mContext;

    /**
     * Target uuid's for search.
     */
    private ParcelUuid mTargetUuids[];

    /**
     * {@link BluetoothAdapter} for this device.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * flag to indicate discovering route.
     */
    private boolean mIsDiscovering = false;

    /**
     * {@link BluetoothDevice} to pairing.
     */
    private BluetoothDevice mRemoteBluetoothDevice = null;

    /**
     * {@link BroadcastReceiver} for search scan.
     */
    private BroadcastReceiver mSearchBroadcastReceiver = null;

    /**
     * {@link BroadcastReceiver} for connect.
     */
    private BroadcastReceiver mConnectBroadcastReceiver = null;

    /**
     * Handler.
     */
    private Handler mHandler = new Handler();

    /**
     * Constructor.
     * 
     * @param context A {@link Context} for this application.
     * @param parcelUuids The Target Uuids for search.
     */
    /* package */BluetoothAccessor(Context context, ParcelUuid[] parcelUuids) {
        if (null == context) {
            throw new IllegalArgumentException("context is null");
        }
        mContext = context;
        mTargetUuids = parcelUuids;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Dispose Bluetooth resources.
     */
    @Override
    public void dispose() {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "dispose");
        }

        if (mBluetoothAdapter != null) {
            if (BluetoothAccessorUtil.unregisterBroadcastReceiver(mSearchBroadcastReceiver,
                    mContext)) {
                mSearchBroadcastReceiver = null;
                BluetoothAccessorUtil.cancelDiscovery(mBluetoothAdapter);
            }
            if (BluetoothAccessorUtil.unregisterBroadcastReceiver(mConnectBroadcastReceiver,
                    mContext)) {
                mConnectBroadcastReceiver = null;
            }
            if (BluetoothAccessorUtil.getBondState(mRemoteBluetoothDevice) == BluetoothDevice.BOND_BONDING) {
                connectFailed();
            }

            mHandler.removeCallbacksAndMessages(null);
            mBluetoothAdapter = null;
        }
    }

    /**
     * Returns the type of bearer that this accessor connects to.
     * 
     * @return The type of bearer.
     */
    @Override
    public Accessor.Type getType() {
        return Accessor.Type.BLUETOOTH;
    }

    @Override
    public void search() {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "search");
        }

        if (mBluetoothAdapter == null) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "search : search is failed.");
            }
            searchCompleted();
        } else {
            setTimerForSearch();
            mSearchBroadcastReceiver = new SearchBroadcastReceiver();
            BluetoothAccessorUtil.registerBroadcastReceiver(mSearchBroadcastReceiver,
                    INTENT_FILTERS_FOR_SEARCH, mContext);
            BluetoothAccessorUtil.cancelDiscovery(mBluetoothAdapter);

            if (!mBluetoothAdapter.startDiscovery()) {
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage" + LOG_PREFIX + "search : startDiscovery is failed.");
                }
                searchCompleted();
            }
        }
    }

    @Override
    public void connect(BearerInfo bearerInfo) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "connect");
        }

        if (mBluetoothAdapter == null) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "connect : connect is failed.");
            }
            connectFailed();
        } else {
            Bundle bundle = (Bundle) bearerInfo
                    .getParcelableValue("parcelable_key");
            String id = bundle.getString("id");
            mRemoteBluetoothDevice = mBluetoothAdapter.getRemoteDevice(id);

            BluetoothAccessorUtil.cancelDiscovery(mBluetoothAdapter);

            mConnectBroadcastReceiver = new ConnectBroadcastReceiver();
            BluetoothAccessorUtil.registerBroadcastReceiver(mConnectBroadcastReceiver,
                    INTENT_FILTERS_FOR_CONNECT, mContext);

            if (!ensurePairing() && !removePairing()) {
                connectFailed();
            }
        }
    }

    /**
     * Cancels the current discovery. If pairing is in progress, the connection is
     * reported as failed.
     */
    @Override
    public void cancel() {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "cancel()");
        }

        if (mBluetoothAdapter != null) {
            BluetoothAccessorUtil.cancelDiscovery(mBluetoothAdapter);
            
            if (BluetoothAccessorUtil.getBondState(mRemoteBluetoothDevice) == BluetoothDevice.BOND_BONDING) {
                connectFailed();
            }
        }
    }

    /**
     * set Timer for Search timeout.
     * If time is up and than discover is still working, cancel() is invoked.
     * In case we still do not get discovery_finished from search after a longer timeout it
     * notifies searchCompleted().
     */
    private void setTimerForSearch() {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                cancel();
            }
        }, WAIT_TIME_FOR_SEARCH);

        mHandler.postDelayed(new Runnable() {
            public void run() {
                searchCompleted();
            }
        }, WAIT_TIME_FOR_SEARCH_LIMIT);
    }

    /**
     * Method to check for pairing, and start it if needed.
     * 
     * @return true if pairing was started.
     */
    private boolean ensurePairing() {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "ensurePairing");
        }

        boolean result = false;
        int bondState = BluetoothAccessorUtil.getBondState(mRemoteBluetoothDevice);
        if (bondState == BluetoothDevice.BOND_NONE) {
            startPairing();
            result = true;
        }
        return result;
    }

    /**
     * Method to start pairing.
     */
    private void startPairing() {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "startPairing");
        }

        if (mBluetoothAdapter == null) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "startPairing : mBluetoothAdapter is null.");
            }
            connectFailed();
        } else {
            BluetoothAccessorUtil.cancelDiscovery(mBluetoothAdapter);

            if (!BluetoothAccessorUtil.createBond(mRemoteBluetoothDevice)) {
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage" + LOG_PREFIX + "startPairing : createBonde is failed.");
                }
                connectFailed();
            }
        }
    }

    /**
     * Remove existing pairing.
     * 
     * @return true if the existing bond was removed.
     */
    private boolean removePairing() {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "removePairing");
        }

        boolean result = false;
        if (BluetoothAccessorUtil.removeBond(mRemoteBluetoothDevice)) {
            result = true;
        } else {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "removePairing is failed.");
            }
        }

        return result;
    }

    /**
     * Sends notification that a search is completed. This method must be called whenever a
     * search is stopped even if the search ended with that no bearers was found.
     */
    protected void searchCompleted() {
        if (BluetoothAccessorUtil.unregisterBroadcastReceiver(mSearchBroadcastReceiver,
                mContext)) {
            mSearchBroadcastReceiver = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        getListener().notifySearchCompleted(this);
    }

    /**
     * Sends notification that a connect task is completed.
     */
    private void connectCompleted() {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "connectCompleted()");
        }
        if (BluetoothAccessorUtil.unregisterBroadcastReceiver(mConnectBroadcastReceiver, mContext)) {
            mConnectBroadcastReceiver = null;
        }

        getListener().notifyConnectCompleted(this, true);
    }

    /**
     * Sends notification that a connect task is failed.
     */
    protected void connectFailed() {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "connectFailed()");
        }
        if (BluetoothAccessorUtil.unregisterBroadcastReceiver(mConnectBroadcastReceiver, mContext)) {
            mConnectBroadcastReceiver = null;
        }

        switch (BluetoothAccessorUtil.getBondState(mRemoteBluetoothDevice)) {
            default:
                getListener().notifyConnectCompleted(this, false);
                break;
        }
    }

    /**
     * {@link BroadcastReceiver} is used to get Bluetooth Scan result.
     */
    private class SearchBroadcastReceiver extends BroadcastReceiver {

        /**
         * {@link BearerInfoImpl} lists for remove bonds.
         * key: id, values: {@link BearerInfoImpl}
         */
        private Map<String, List<BearerInfo>> mBearerInfosMap = new HashMap<String, List<BearerInfo>>();

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "SearchBroadcastReceiver#onReceive : "
                        + intent);
            }

            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)
                    || BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (mTargetUuids == null) {
                    // notify all devices.
                    notifyRemoteDeviceFound(intent);

                } else {

                    ParcelUuid[] uuids = BluetoothAccessorUtil.getUuids(device);

                    if (uuids == null) {
                        // no uuids, check the device class instead.
                        BluetoothClass cod = intent
                                .getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                        ReflectedBluetoothClass rcod = new ReflectedBluetoothClass(cod);

                        if (cod != null
                                && rcod.doesClassMatch(ReflectedBluetoothClass.PROFILE_A2DP)) {
                            notifyRemoteDeviceFound(intent);
                        }
                    } else {
                        if (BluetoothAccessorUtil.isTargetProfiles(uuids, mTargetUuids)) {
                            notifyRemoteDeviceFound(intent);
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                mIsDiscovering = true;
            } else if (mIsDiscovering
                    && (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))) {
                searchCompleted();
                mIsDiscovering = false;
            }
        }

        /**
         * Method is used to notify target device is found.
         * 
         * @param intent Intent message for device found.
         */
        private void notifyRemoteDeviceFound(Intent intent) {
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BearerInfoImpl bearerInfoImpl = null;
            if (null == device) {
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage" + LOG_PREFIX
                            + "notifyRemoteDeviceFound : device is null");
                }
            } else {
                // remove previous map.
                List<BearerInfo> removedBearerInfos = new ArrayList<BearerInfo>();
                if (mBearerInfosMap.containsKey(device.getAddress())) {
                    removedBearerInfos = mBearerInfosMap.get(device.getAddress());
                }

                // create bearer.
                bearerInfoImpl = new BearerInfoImpl(BearerInfo.Type.BLUETOOTH);
                List<BearerInfo> bearerInfos = new ArrayList<BearerInfo>();

                // sets values to bundle.
                Bundle bundle = new Bundle();
                bundle.putString("name",
                        device.getName() != null ? device.getName() : "");
                bundle.putString("id", device.getAddress());

                BluetoothClass btClass = device.getBluetoothClass();

                // set device type to bundle.
                // notify major class and device class
                bundle.putInt("major_device_class",
                        btClass != null ? btClass.getMajorDeviceClass() : UNKNOWN_TYPE);
                bundle.putInt("device_class", btClass != null ? btClass
                        .getDeviceClass() : UNKNOWN_TYPE);

                // set parcelable data, add bearerInfo to list and put to map.
                bearerInfoImpl.putParcelableValue("parcelable_key", bundle);
                bearerInfos.add(bearerInfoImpl);
                mBearerInfosMap.put(device.getAddress(), bearerInfos);

                getListener().notifyBearersRemovedAndFound(BluetoothAccessor.this,
                        removedBearerInfos, bearerInfos);
            }
        }
    }

    /**
     * {@link BroadcastReceiver} is used to get Bluetooth Connect result.
     */
    private class ConnectBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX
                        + "ConnectBroadcastReceiver#onReceive : " + intent);
            }

            if (intent == null || mRemoteBluetoothDevice == null) {
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage" + LOG_PREFIX
                            + "ConnectBroadcastReceiver#onReceive : intent or"
                            + " mRemoteBluetoothDevice is null.");
                }
            } else {
                String action = intent.getAction();

                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    onBondStateChanged(
                            BluetoothAccessorUtil.getBondState(mRemoteBluetoothDevice), intent);
                } else {
                    if (Dbg.d()) {
                        Dbg.d("DeviceSearchPage" + LOG_PREFIX
                                + "ConnectBroadcastReceiver#onReceive : unknown intent");
                    }
                }
            }
        }
    }

    /**
     * Method will handle local device pairing state change.
     * 
     * @param bondState Bond state of target device.
     * @param intent {@link Intent}
     */
    private void onBondStateChanged(int bondState, Intent intent) {
        switch (bondState) {
            case BluetoothDevice.BOND_BONDED:
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage" + LOG_PREFIX
                            + "onBondStateChanged : BOND_BONDED");
                }

                connectCompleted();
                break;

            case BluetoothDevice.BOND_BONDING:
            default:
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage" + LOG_PREFIX
                            + "onBondStateChanged : BOND_BONDING");
                }
                break;

            case BluetoothDevice.BOND_NONE:
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage" + LOG_PREFIX + "onBondStateChanged : BOND_NONE");
                }

                // reason for BOND_NONE.
                int unbondReason = intent.getIntExtra(
                        BluetoothDeviceHiddenConstants.EXTRA_REASON, Integer.MIN_VALUE);
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage" + LOG_PREFIX + "Unbond reason : " + unbondReason);
                }

                switch (unbondReason) {
                    case BluetoothDeviceHiddenConstants.UNBOND_REASON_AUTH_FAILED:
                    case BluetoothDeviceHiddenConstants.UNBOND_REASON_AUTH_REJECTED:
                        // don't retry on auth errors...
                    case BluetoothDeviceHiddenConstants.UNBOND_REASON_AUTH_CANCELED:
                    case BluetoothDeviceHiddenConstants.UNBOND_REASON_REMOTE_AUTH_CANCELED:
                    case BluetoothDeviceHiddenConstants.UNBOND_REASON_REMOTE_DEVICE_DOWN:
                    case BluetoothDeviceHiddenConstants.UNBOND_REASON_DISCOVERY_IN_PROGRESS:
                    case BluetoothDeviceHiddenConstants.UNBOND_REASON_AUTH_TIMEOUT:
                    case BluetoothDeviceHiddenConstants.UNBOND_REASON_REPEATED_ATTEMPTS:
                        connectFailed();
                        break;

                    case BluetoothDeviceHiddenConstants.UNBOND_REASON_REMOVED:
                        ensurePairing();
                        break;

                    default:
                        if (Dbg.d()) {
                            Dbg.d("DeviceSearchPage" + LOG_PREFIX
                                    + "onBondStateChanged : unknown route.");
                        }

                        connectFailed();
                        break;
                }
        }
    }

    /**
     * Class which have definition that is hidden.
     */
    private static class BluetoothDeviceHiddenConstants {
        /** The 'extra' intent key if you need the reason for an ACTION_BOND_STATE_CHANGED */
        public static final String EXTRA_REASON = "android.bluetooth.device.extra.REASON";
        public static final int UNBOND_REASON_AUTH_FAILED = 1;
        public static final int UNBOND_REASON_AUTH_REJECTED = 2;
        public static final int UNBOND_REASON_AUTH_CANCELED = 3;
        public static final int UNBOND_REASON_REMOTE_DEVICE_DOWN = 4;
        public static final int UNBOND_REASON_DISCOVERY_IN_PROGRESS = 5;
        public static final int UNBOND_REASON_AUTH_TIMEOUT = 6;
        public static final int UNBOND_REASON_REPEATED_ATTEMPTS = 7;
        public static final int UNBOND_REASON_REMOTE_AUTH_CANCELED = 8;
        public static final int UNBOND_REASON_REMOVED = 9;
    }

}
