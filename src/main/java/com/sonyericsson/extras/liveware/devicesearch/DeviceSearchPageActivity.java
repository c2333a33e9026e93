/*
 * Runs the device search screen by driving a bearer controller through queued operations: turn on
 * the radios, search for devices, and connect to one. Every request goes through the operation
 * manager: when nothing is running, the new operation starts at once. When something is running,
 * the controller is canceled and the new operation is queued. The next queued operation starts
 * only when a notify...Completed callback from the controller reports the end of the current one.
 * Found bearers flow into a list updater that fills the adapter shown in the list. The lifecycle
 * methods share flags that track pausing and which radios to switch off again on stop.
 */
package com.sonyericsson.extras.liveware.devicesearch;

import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.analytics.SmartConnectAnalytics;
import com.sonyericsson.extras.liveware.devicesearch.bearer.BearerController;
import com.sonyericsson.extras.liveware.devicesearch.bearer.BearerControllerFactory;
import com.sonyericsson.extras.liveware.devicesearch.bearer.BearerInfo;
import com.sonyericsson.extras.liveware.devicesearch.device.DeviceController;
import com.sonyericsson.extras.liveware.devicesearch.device.DeviceControllerFactory;
import com.sonyericsson.extras.liveware.devicesearch.device.DeviceInfo;
import com.sonyericsson.extras.liveware.devicesearch.devicelist.DeviceListUpdater;
import com.sonyericsson.extras.liveware.devicesearch.devicelist.Operation;
import com.sonyericsson.extras.liveware.devicesearch.devicelist.OperationManager;
import com.sonyericsson.extras.liveware.devicesearch.dialogs.ConnectingDialog;
import com.sonyericsson.extras.liveware.devicesearch.dialogs.CouldNotConnectDialog;
import com.sonyericsson.extras.liveware.devicesearch.dialogs.DeviceSetupDialog;
import com.sonyericsson.extras.liveware.devicesearch.dialogs.DialogUtil;
import com.sonyericsson.extras.liveware.devicesearch.dialogs.GuidanceForSearchPageDialog;
import com.sonyericsson.extras.liveware.devicesearch.outside.PlayAnywhereIntents;
import com.sonyericsson.extras.liveware.devicesearch.util.Utils;
import com.sonyericsson.extras.liveware.ui.BaseListActivity;
import com.sonyericsson.extras.liveware.utils.Dbg;
import com.sonyericsson.extras.liveware.utils.UIUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Device Search Page {@link Activity}
 */
public class DeviceSearchPageActivity extends BaseListActivity implements BearerController.Listener,
                                                                          View.OnClickListener {

    /** Log prefix **/
    private static final String LOG_PREFIX = "[DeviceSearchPageActivity]";

    /** BearerController **/
    private BearerController mBearerController;

    /** DeviceListUpdater **/
    private DeviceListUpdater mDeviceListUpdater;

    /** ListAdapter updated by {@link DeviceListUpdater} **/
    private ArrayAdapter<DeviceInfo> mListAdapter;

    /** Layout to show when {@link #mListAdapter} data size is 0 **/
    private LinearLayout mNoDeviceFoundLayout;

    /**
     * Flag for not showing Dialogs while this activity is pausing.
     * This flag is for a problem that dialogs are shown incorrectly
     * while this activity is pausing.
     */
    private boolean mIsPausing = true;

    /**
     * Flag for not showing DeviceSetupDialog many times.
     */
    private boolean mIsShownSetup = false;

    /**
     * Flag for Bluetooth if we should turn it off when the activity stops.
     */
    private boolean mDoBtTurnOff = false;

    /**
     * Flag for Wi-Fi if we should turn it off when the activity stops.
     */
    private boolean mDoWfTurnOff = false;

    /**
     * Manager for all operations. {@link OperationManager}
     */
    private OperationManager mOperationManager = new OperationManager();

    /** The search action view **/
    private View mSearchActionView = null;

    /** The search action icon image **/
    private View mSearchStartView = null;

    /** The search action progress **/
    private ProgressBar mProgressBar = null;

    /**
     * Creates the Device search page
     *
     * @param context The context, must not be null.
     */
    public static void show(Context context) {
        // Throws IllegalArgumentException instead of failing later inside the intent constructor,
        // so callers must pass a non-null context.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        Intent intent = new Intent(context, DeviceSearchPageActivity.class);
        context.startActivity(intent);
    }

    /**
     * The click listener for search button
     *
     * @param v The view for this click event, must not be null.
     */
    public void onSearchClick(View v) {
        // The flag is set while the device setup dialog is showing, so search clicks are ignored
        // then and no analytics event is recorded.
        if (mIsShownSetup) {
            return;
        }

        // A search may replace an idle state, a turn-on or a running search. While a connect is
        // running the click does nothing, yet the analytics call below still records it. Any other
        // enum value is treated as a programming error.
        Operation.Type type = mOperationManager.getTypeExecutedFirst();

        switch (type) {
            case NULL:
            case TURN_ON:
            case SEARCH:
                trySearch(false);
                break;
            case CONNECT:
                break;
            default:
                throw new RuntimeException("illegal type = " + type);
        }

        // Reached for the NULL, TURN_ON, SEARCH and CONNECT cases alike, so the event counts
        // clicks rather than searches actually started.
        SmartConnectAnalytics.trackSearchPageTracking(getApplicationContext(),
                "Search List Page", "Search");
    }

    /**
     * The click listener for help button
     *
     * @param v The view for this click event, must not be null.
     */
    public void onShowGuidanceClick(View v) {
        SmartConnectAnalytics.trackSearchPageTracking(getApplicationContext(),
                "Search List Page", "Help");
        showGuidanceForDeviceListDialog();
    }

    /**
     * Check if bearer controller state type is one of the specified types.
     *
     * @param expected List of StateType, must not be null.
     */
    private void assertBearerControllerStateType(List<BearerController.StateType> expected) {
        // Throws AssertionError directly rather than using the Java assert statement, so these
        // checks run even when JVM assertions are disabled. The three assert helpers are used to
        // verify that the manager and controller agree before a new operation is queued.
        BearerController.StateType actual = mBearerController.getStateType();
        if (!expected.contains(actual)) {
            throw new AssertionError("BearerController StateType illegal: "
                    + "actual = " + actual + " expected = " + Arrays.toString(expected.toArray()));
        }
    }

    /**
     * Check if operation manager size is the specified size.
     *
     * @param expected size of {@link #mOperationManager}.
     */
    private void assertOperationManagerSize(int expected) {
        // Only an exact match passes; after removeNoExecute the callers expect 0 when idle or 1
        // when an operation is executing.
        int actual = mOperationManager.getSize();
        if (actual != expected) {
            throw new AssertionError("OperationManager size illegal: "
                    + "actual = " + actual + " expected = " + expected);
        }
    }

    /**
     * Check if the first executed operation type is the specified type.
     *
     * @param expected type expected type.
     */
    private void assertOperationManagerType(Operation.Type expected) {
        // Used by the controller callbacks to check that a completion belongs to the operation the
        // manager is currently running.
        Operation.Type actual = mOperationManager.getTypeExecutedFirst();
        if (actual != expected) {
            throw new AssertionError("Operation manager type illegal: "
                    + "actual = " + actual + " expected = " + expected);
        }
    }

    /**
     * Try to search devices.
     * If an operation is active, cancel that and search.
     *
     * @param isDoTurnOn true is execute turn on operation.
     */
    private void trySearch(boolean isDoTurnOn) {
        // The views switch to the searching state before any checks, so the progress indicator
        // appears even when the search is only queued behind a cancel.
        setViewsOnStartingSearch();
        // Drops operations that were queued but never started, so a newer request replaces older
        // pending ones instead of piling up behind them.
        mOperationManager.removeNoExecute();
        Operation.Type type = mOperationManager.getTypeExecutedFirst();
        // Consistency check. With nothing executing, the controller must be IDLE and the manager
        // empty. With an operation executing, exactly one operation may remain, and the controller
        // must be in that operation's active state or its canceling state. Any mismatch throws
        // AssertionError.
        switch (type) {
            case NULL:
                assertBearerControllerStateType(Arrays.asList(BearerController.StateType.IDLE));
                assertOperationManagerSize(0);
                break;
            case TURN_ON:
                assertBearerControllerStateType(Arrays.asList(BearerController.StateType.TURNING_ON,
                        BearerController.StateType.CANCELING_TURN_ON));
                assertOperationManagerSize(1);
                break;
            case SEARCH:
                assertBearerControllerStateType(Arrays.asList(BearerController.StateType.SEARCHING,
                        BearerController.StateType.CANCELING_SEARCH));
                assertOperationManagerSize(1);
                break;
            case CONNECT:
                assertBearerControllerStateType(Arrays.asList(BearerController.StateType.CONNECTING,
                        BearerController.StateType.CANCELING_CONNECT));
                assertOperationManagerSize(1);
                break;
            default:
                throw new RuntimeException("illegal type = " + type);
        }

        // Worked case from onCreate: the manager is empty, so type is NULL and isDoTurnOn is true.
        // TurnOn and Search are queued, and execute starts TurnOn at once. When
        // notifyTurnOnCompleted arrives, execute starts the queued Search.
        switch (type) {
            case NULL:
                if (isDoTurnOn) {
                    mOperationManager.add(new TurnOnOperation());
                }
                mOperationManager.add(new SearchOperation());
                mOperationManager.execute();
                break;
            case TURN_ON:
            case SEARCH:
            case CONNECT:
                // The running operation is canceled and the new ones are only queued. They start
                // when the controller reports the canceled operation's completion and that
                // callback calls mOperationManager.execute().
                mBearerController.cancel();

                if (isDoTurnOn) {
                    mOperationManager.add(new TurnOnOperation());
                }
                // For example, clicking search during a running search cancels it and queues a
                // fresh SearchOperation. notifySearchCompleted then finds SEARCH as the first
                // executed type, so the views stay in the searching state.
                mOperationManager.add(new SearchOperation());

                break;
            default:
                throw new RuntimeException("illegal type = " + type);
        }
    }

    /**
     * Try to connect devices.
     * If an operation is active, cancel that and connect.
     *
     * @param deviceInfo deviceInfo to connect.
     */
    private void tryConnect(DeviceInfo deviceInfo, BearerInfo bearerInfo) {
        // Follows the same checks and the same cancel-then-queue rule as trySearch, but leaves the
        // search views untouched and never queues a turn-on.
        mOperationManager.removeNoExecute();
        Operation.Type type = mOperationManager.getTypeExecutedFirst();
        switch (type) {
            case NULL:
                assertBearerControllerStateType(Arrays.asList(BearerController.StateType.IDLE));
                assertOperationManagerSize(0);
                break;
            case TURN_ON:
                assertBearerControllerStateType(Arrays.asList(BearerController.StateType.TURNING_ON,
                        BearerController.StateType.CANCELING_TURN_ON));
                assertOperationManagerSize(1);
                break;
            case SEARCH:
                assertBearerControllerStateType(Arrays.asList(BearerController.StateType.SEARCHING,
                        BearerController.StateType.CANCELING_SEARCH));
                assertOperationManagerSize(1);
                break;
            case CONNECT:
                assertBearerControllerStateType(Arrays.asList(BearerController.StateType.CONNECTING,
                        BearerController.StateType.CANCELING_CONNECT));
                assertOperationManagerSize(1);
                break;
            default:
                throw new RuntimeException("illegal type = " + type);
        }

        switch (type) {
            case NULL:
                // Idle case: the connect starts immediately, which shows the connecting dialog
                // unless the activity is pausing.
                mOperationManager.add(new ConnectOperation(deviceInfo, bearerInfo));
                mOperationManager.execute();
                break;
            case TURN_ON:
            case SEARCH:
            case CONNECT:
                // A running turn-on, search or earlier connect is canceled. The new
                // ConnectOperation waits for that operation's completion callback to be started by
                // execute.
                mBearerController.cancel();
                mOperationManager.add(new ConnectOperation(deviceInfo, bearerInfo));
                break;
            default:
                throw new RuntimeException("illegal type = " + type);
        }
    }

    /**
     * Operations to set views to show searching state.
     */
    private void setViewsOnStartingSearch() {
        // INVISIBLE rather than GONE keeps the layout space of the empty-list message while
        // searching.
        mNoDeviceFoundLayout.setVisibility(View.INVISIBLE);
        // The action bar views exist only after onCreateOptionsMenu, so the first trySearch from
        // onCreate may run before they are set and only hides the empty-list message.
        if (mSearchActionView != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mSearchStartView.setVisibility(View.INVISIBLE);
            mSearchActionView.setEnabled(false);
        }
    }

    /**
     * Operations to set views to show not searching state.
     */
    private void setViewsOnStoppingSearch() {
        // The empty-list message is shown again only when the search ended with no devices in the
        // adapter.
        if (mListAdapter.isEmpty()) {
            mNoDeviceFoundLayout.setVisibility(View.VISIBLE);
        }
        if (mSearchActionView != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mSearchStartView.setVisibility(View.VISIBLE);
            mSearchActionView.setEnabled(true);
        }
    }

    /**
     * Show device setup dialog.
     *
     * @param deviceInfo target device.
     */
    private void showDeviceSetupDialog(final DeviceInfo deviceInfo) {
        FragmentManager manager = getFragmentManager();
        // The tag lookup keeps a second setup dialog from stacking on top of one that is already
        // showing.
        if (manager.findFragmentByTag("device_setup_dialog") == null) {
            // Find connect bearer info
            final BearerInfo bearerInfo = DeviceSearchPageActivityUtil
                    .findConnectBearerInfo(deviceInfo);

            DialogInterface.OnClickListener listener;
            // A non-null bearer means the device can be connected to, so confirming starts a
            // connect. With no such bearer, confirming reports the device as configured and closes
            // the activity without any connect operation.
            if (bearerInfo != null) {
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The connection uses bearerInfo.cloneExceptBitmap() rather than the
                        // instance held by the list item.
                        tryConnect(deviceInfo, bearerInfo.cloneExceptBitmap());
                    }
                };
            } else {
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = DeviceSearchPageActivityUtil
                                .putIntentExtra(DeviceSearchPageActivity.this, deviceInfo);
                        connectSucceededSendBroadcast(intent);
                        finish();
                    }
                };
            }

            // A null type is passed when there is no connect bearer, so the message builder must
            // accept null.
            final BearerInfo.Type type = bearerInfo == null ? null : bearerInfo.getType();
            Pair<String, String> titleAndMessage = DeviceSearchPageActivityUtil
                    .createMessageForDeviceSetupDialog(getApplicationContext(), deviceInfo,
                            type);
            DeviceSetupDialog dialog = DeviceSetupDialog.newInstance(
                    listener,
                    titleAndMessage.first,
                    titleAndMessage.second);
            dialog.setOnDismissListener(new DeviceSetupDialog.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Clearing the flag on dismiss re-enables search clicks, which onSearchClick
                    // blocks while it is true.
                    mIsShownSetup = false;
                }
            });
            dialog.show(manager, "device_setup_dialog");
            // The flag is set only when a dialog was actually shown. A duplicate request that
            // finds the tag leaves the flag unchanged.
            mIsShownSetup = true;
        }
    }

    /**
     * Show connecting dialog.
     */
    private void showConnectingDialog() {
        FragmentManager manager = getFragmentManager();
        if (manager.findFragmentByTag("connecting_dialog") == null) {
            ConnectingDialog.newInstance(new ConnectingDialog.Listener() {
                @Override
                public void notifyCanceled() {
                    // Canceling the dialog cancels the controller. The connect then ends through
                    // notifyConnectCompleted, normally with CANCELED, which completes the
                    // ConnectOperation.
                    mBearerController.cancel();
                }
            }).show(manager, "connecting_dialog");
        }
    }

    /**
     * Show could not connect dialog.
     *
     * @param operation the operation to complete when this dialog is destroyed.
     * @param deviceInfo the device info to connect.
     * @param bearerInfo the bearer info to connect.
     */
    private void showCouldNotConnectDialog(final ConnectOperation operation,
            DeviceInfo deviceInfo, BearerInfo bearerInfo) {
        FragmentManager manager = getFragmentManager();
        if (manager.findFragmentByTag("could_not_connect_dialog") == null) {
            // bearerInfo must be non-null here. The only caller is ConnectOperation, whose
            // constructor rejects a null bearer.
            String message = DeviceSearchPageActivityUtil.createMessageForCouldNotConnectDialog(
                    getApplicationContext(), deviceInfo, bearerInfo.getType());
            CouldNotConnectDialog.newInstance(new CouldNotConnectDialog.Listener() {
                @Override
                public void notifyDestroyed() {
                    // The failed connect is completed only when the dialog is destroyed. Until
                    // then CONNECT stays the first executed type, which blocks search clicks and
                    // list item clicks.
                    operation.complete();
                    mOperationManager.removeCompleted();
                }
            }, message).show(manager, "could_not_connect_dialog");
        }
    }

    /**
     * Show guidance for deviceList dialog.
     */
    private void showGuidanceForDeviceListDialog() {
        FragmentManager manager = getFragmentManager();
        if (manager.findFragmentByTag("guidance_for_search_page_dialog") == null) {
            GuidanceForSearchPageDialog.newInstance().show(manager,
                    "guidance_for_search_page_dialog");
        }
    }

    /**
     * Close dialog when needed.
     */
    private void closeDialogIfNeeded() {
        // Dismisses all four dialog tags. Dialogs for a running connect are shown again by
        // ConnectOperation.onResume, and the setup dialog's dismiss listener resets mIsShownSetup.
        FragmentManager manager = getFragmentManager();
        DialogUtil.dismissDialog(manager, "device_setup_dialog");
        DialogUtil.dismissDialog(manager, "connecting_dialog");
        DialogUtil.dismissDialog(manager, "could_not_connect_dialog");
        DialogUtil.dismissDialog(manager, "guidance_for_search_page_dialog");
    }

    /**
     * Send broadcast that device configuration succeeded.
     *
     * @param intent intent which has device information of configured device.
     */
    private void connectSucceededSendBroadcast(Intent intent) {
        // The intent already carries the device extras from putIntentExtra; only the action is
        // added before broadcasting.
        intent.setAction("com.sonymobile.smartconnect.DEVICE_CONFIGURED");
        sendBroadcast(intent);
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        super.onListItemClick(parent, v, position, id);

        // Items can be chosen while idle, turning on or searching. While a connect runs, clicks
        // are ignored so a second connect cannot be requested.
        Operation.Type type = mOperationManager.getTypeExecutedFirst();
        switch (type) {
            case NULL:
            case TURN_ON:
            case SEARCH:
                // position indexes the adapter directly because the list shows that adapter with
                // no header rows added here.
                DeviceInfo deviceInfo = mListAdapter.getItem(position);
                showDeviceSetupDialog(deviceInfo);
                break;
            case CONNECT:
                break;
            default:
                throw new RuntimeException("illegal type = " + type);
        }
    }

    /**
     * Called when this activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "onCreate ----------------<in>");
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_page);

        // A STUB_DATA bundle in the launch intent takes priority over every other way of building
        // the controller.
        Bundle stubData = getIntent().getBundleExtra("STUB_DATA");
        if (stubData != null) {
            /* If scenariodriven device discovery, stub data found */
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "On stub mode");
            }
            mBearerController = BearerControllerFactory.createWithStub(stubData, this);
        } else if ("com.sonymobile.playanywhere".equals(getCallingPackage())) {
            // This branch runs only for the one calling package checked above, and the content
            // type extra chooses which throw controller to build.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                int target = extras.getInt("KEY_DEVICE_LIST_CONTENT_TYPE");
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage" + LOG_PREFIX + "From PlayAnywhere : target = " + target);
                }
                // The audio, video and image content types choose music, video and album
                // controllers; any other value, including the 0 returned for a missing key, falls
                // back to the throw settings controller.
                switch (target) {
                    case PlayAnywhereIntents.DEVICE_LIST_CONTENT_TYPE_AUDIO:
                        mBearerController = BearerControllerFactory.createFromMusicThrow(
                                getApplicationContext(), this);
                        break;
                    case PlayAnywhereIntents.DEVICE_LIST_CONTENT_TYPE_VIDEO:
                        mBearerController = BearerControllerFactory.createFromVideoThrow(
                                getApplicationContext(), this);
                        break;
                    case PlayAnywhereIntents.DEVICE_LIST_CONTENT_TYPE_IMAGE:
                        mBearerController = BearerControllerFactory.createFromAlbumThrow(
                                getApplicationContext(), this);
                        break;
                    default:
                        mBearerController = BearerControllerFactory.createFromThrowSettings(
                                getApplicationContext(), this);
                        break;
                }
            } else {
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage" + LOG_PREFIX + "From PlayAnywhere, but intent is dissapeared.");
                }
                // Without extras the content type is unknown, so the same fallback as the default
                // case is used.
                mBearerController = BearerControllerFactory.createFromThrowSettings(
                        getApplicationContext(), this);
            }
        } else {
            // Used for every other caller, including a start from show().
            mBearerController = BearerControllerFactory.create(getApplicationContext(), this);
        }

        // A resource id of 0 is harmless because getView inflates its own row layout and never
        // uses the adapter's default text view.
        mListAdapter = new DeviceListAdapter(this, 0);

        DeviceController deviceController = DeviceControllerFactory.create(getApplicationContext());
        // The updater owns filling mListAdapter from the bearers reported by the controller
        // callbacks.
        mDeviceListUpdater = new DeviceListUpdater(deviceController, mListAdapter);

        setListAdapter(mListAdapter);

        mNoDeviceFoundLayout = (LinearLayout)findViewById(R.id.no_device_found);

        // Records which radios were off when the screen opened, so onStop can switch them off
        // again after the turn-on operation enables them. For the calling package checked above
        // the flags stay false and the radios are never touched.
        if (!"com.sonymobile.playanywhere".equals(getCallingPackage())) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                mDoBtTurnOff = !btAdapter.isEnabled();
            }
            WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                mDoWfTurnOff = !wm.isWifiEnabled();
            }
        }

        // The guidance dialog opens on every creation, before the first search starts.
        showGuidanceForDeviceListDialog();

        // The first search also asks the controller to turn the bearers on.
        trySearch(true);
    }

    /**
     * Called when this activity is restarted after stop.
     */
    @Override
    protected void onRestart() {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "onRestart ----------------<in>");
        }

        // Coming back from stop does not queue a turn-on. Instead the radios are enabled directly,
        // and each one found off is marked so that onStop switches it off again.
        super.onRestart();

        if (!"com.sonymobile.playanywhere".equals(getCallingPackage())) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null && !btAdapter.isEnabled()) {
                btAdapter.enable();
                mDoBtTurnOff = true;
            }
            WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            if (wm != null && !wm.isWifiEnabled()) {
                wm.setWifiEnabled(true);
                mDoWfTurnOff = true;
            }
        }
    }

    /**
     * Called when this activity is resumed.
     */
    @Override
    protected void onResume() {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "onResume ----------------<in>");
        }

        super.onResume();

        // Cleared before the operations are told about the resume, so any completion that arrives
        // after this point shows its dialog directly instead of deferring it.
        mIsPausing = false;
        // Gives an executing ConnectOperation the chance to show the connecting or
        // could-not-connect dialog it could not show while paused.
        mOperationManager.onResume();
    }

    /**
     * Called when app is saving instance state.
     *
     * @param outState the instance to save.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "onSaveInstanceState ----------------<in>");
        }

        // Dialogs are removed before the base class saves state.
        closeDialogIfNeeded();
        super.onSaveInstanceState(outState);
    }

    /**
     * Called when this activity is paused.
     */
    @Override
    protected void onPause() {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "onPause ----------------<in>");
        }

        super.onPause();

        // Set after the base call; ConnectOperation reads the flag to defer its dialogs until
        // onResume.
        mIsPausing = true;
    }

    /**
     * Called when this activity is stopped.
     */
    @Override
    protected void onStop() {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "onStop ----------------<in>");
        }

        super.onStop();

        // A running connect survives stop so it can still finish in the background, and the radios
        // stay on for it. Any other operation is canceled and pending ones are dropped.
        Operation.Type type = mOperationManager.getTypeExecutedFirst();
        switch (type) {
            case CONNECT:
                return;
            default:
                // Pending operations are dropped before the cancel, so the completion callback
                // that follows the cancel has nothing queued to start.
                mOperationManager.removeNoExecute();
                mBearerController.cancel();
        }

        if (!"com.sonymobile.playanywhere".equals(getCallingPackage())) {
            // Each radio is switched off only if it was off when this screen opened or was enabled
            // in onRestart. Resetting the flag keeps a later stop from switching it off a second
            // time.
            if (mDoBtTurnOff) {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter != null) {
                    btAdapter.disable();
                }
                mDoBtTurnOff = false;
            }
            if (mDoWfTurnOff) {
                WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    wm.setWifiEnabled(false);
                }
                mDoWfTurnOff = false;
            }
        }
    }

    /**
     * Called when this activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "onDestroy ----------------<in>");
        }

        super.onDestroy();

        // All three helpers are disposed even if a connect was left running when the activity
        // finished.
        mBearerController.dispose();
        mDeviceListUpdater.dispose();
        mOperationManager.dispose();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_page_menu, menu);
        MenuItem item = menu.findItem(R.id.actionbar_search);
        // The action view handles clicks itself, so clicks arrive in onClick rather than in
        // onOptionsItemSelected.
        mSearchActionView = item.getActionView();
        mSearchActionView.setOnClickListener(this);
        mSearchStartView = mSearchActionView.findViewById(R.id.rotate_action_image);
        mProgressBar = (ProgressBar)mSearchActionView.findViewById(R.id.rotate_action_spiner);

        // The menu can be built after onCreate has already started a turn-on or search. This
        // brings the action bar in line with the current operation, matching
        // setViewsOnStartingSearch.
        Operation.Type type = mOperationManager.getTypeExecutedFirst();
        switch (type) {
            case TURN_ON:
            case SEARCH:
                /* Turn on or search is active, change action bar to progressbar. */
                mSearchStartView.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mSearchActionView.setEnabled(false);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Help and Wi-Fi settings each record their own analytics event. Other ids are only
        // logged.
        switch (item.getItemId()) {
            case R.id.actionbar_help:
                showGuidanceForDeviceListDialog();
                SmartConnectAnalytics.trackSearchPageTracking(getApplicationContext(),
                        "Search List Page",
                        "Help");
                break;
            case R.id.option_wifi_settings:
                Utils.openWifiSettings(this);
                SmartConnectAnalytics.trackSearchPageTracking(getApplicationContext(),
                        "Search List Page",
                        "Setting");
                break;
            default:
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage" + LOG_PREFIX + "onOptionsItemSelected : unknown");
                }
                break;
        }
        // true is returned for every item, including unknown ones, so no other handler sees the
        // selection.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the search action view is routed to the search handler; any other view is ignored.
        if (v == mSearchActionView) {
            onSearchClick(v);
        }
    }

    @Override
    public void notifyTurnOnCompleted(BearerController.CompletedType completedType,
            List<Pair<Boolean, Boolean>> wifiAndBluetoothStateList) {
        // A turn-on completion is accepted only while TURN_ON is the first executed type.
        assertOperationManagerType(Operation.Type.TURN_ON);
        mOperationManager.notifyCompleted(completedType);
        mOperationManager.execute();

        // The toast decision depends only on the radio state list the controller reports, whether
        // the turn-on succeeded or not.
        if (DeviceSearchPageActivityUtil.isShowTurnOnToast(wifiAndBluetoothStateList)) {
            Toast.makeText(getApplicationContext(),
                    R.string.smartconnect_strings_toast_wifi_bluetooth_turned_on_txt,
                    Toast.LENGTH_SHORT).show();
        }

        // After execute, a queued search keeps the views busy. If the next operation is a connect,
        // or nothing remains, the list update stops and the idle views return. For example, a list
        // item chosen during turn-on queues a connect, which leaves CONNECT here.
        switch (mOperationManager.getTypeExecutedFirst()) {
            case TURN_ON:
            case SEARCH:
                break;
            default:
                mDeviceListUpdater.cancel();
                setViewsOnStoppingSearch();
        }
    }

    @Override
    public void notifyBearersFound(List<BearerInfo> bearerInfoList) {
        // Bearers are passed through to the updater, which maintains the adapter contents.
        mDeviceListUpdater.add(bearerInfoList);
    }

    @Override
    public void notifyBearersRemovedAndFound(List<BearerInfo> removed, List<BearerInfo> found) {
        // Removals and additions are passed together, so the updater can apply both in one step.
        mDeviceListUpdater.removeAndAdd(removed, found);
    }

    @Override
    public void notifySearchCompleted() {
        // A search completion is always reported to the manager as SUCCEEDED, with no separate
        // result type.
        assertOperationManagerType(Operation.Type.SEARCH);
        mOperationManager.notifyCompleted(BearerController.CompletedType.SUCCEEDED);
        mOperationManager.execute();
        // Same rule as after a turn-on: the views go idle unless another turn-on or search has
        // just started.
        switch (mOperationManager.getTypeExecutedFirst()) {
            case TURN_ON:
            case SEARCH:
                break;
            default:
                mDeviceListUpdater.cancel();
                setViewsOnStoppingSearch();
        }
    }

    @Override
    public void notifyConnectCompleted(BearerController.CompletedType completedType) {
        // Connect completion leaves the views alone. ConnectOperation handles dialogs, the
        // broadcast and finishing.
        assertOperationManagerType(Operation.Type.CONNECT);
        mOperationManager.notifyCompleted(completedType);
        mOperationManager.execute();
    }

    /**
     * SearchedDeviceViewHolder
     */
    private static class SearchedDeviceViewHolder {
        /** mThumbnail **/
        private ImageView mThumbnail;

        /** DeviceName **/
        private TextView mName;

        /** DeviceType **/
        private TextView mSummary;

        /** Icon for DLNA **/
        private ImageView mDlna;

        /** Icon for Wi-Fi **/
        private ImageView mWifi;

        /** Icon for Bluetooth **/
        private ImageView mBluetooth;

        /**
         * Constructor.
         *
         * @param imageThumbnail must not be null.
         * @param deviceNameView must not be null.
         * @param deviceSummaryView must not be null.
         * @param imageDlna must not be null.
         * @param imageWifi must not be null.
         * @param imageBluetooth must not be null.
         */
        public SearchedDeviceViewHolder(ImageView imageThumbnail, TextView deviceNameView,
                TextView deviceSummaryView, ImageView imageDlna, ImageView imageWifi,
                ImageView imageBluetooth) {
            // All six views are required, so a row layout missing any of these ids fails when the
            // row is created.
            if (imageThumbnail == null
                    || deviceNameView == null
                    || deviceSummaryView == null
                    || imageDlna == null
                    || imageWifi == null
                    || imageBluetooth == null) {
                throw new IllegalArgumentException("image or text is null");
            }

            mThumbnail = imageThumbnail;
            mName = deviceNameView;
            mSummary = deviceSummaryView;
            mDlna = imageDlna;
            mWifi = imageWifi;
            mBluetooth = imageBluetooth;
        }

        /**
         * Return mThumbnail
         *
         * @return mThumbnail.
         */
        public ImageView getThumbnail() {
            return mThumbnail;
        }

        /**
         * Return mName
         *
         * @return mName.
         */
        public TextView getName() {
            return mName;
        }

        /**
         * Return mSummary
         *
         * @return mSummary.
         */
        public TextView getSummary() {
            return mSummary;
        }

        /**
         * @return mDlna
         */
        public ImageView getImageDlna() {
            return mDlna;
        }

        /**
         * @return mWifi
         */
        public ImageView getImageWifi() {
            return mWifi;
        }

        /**
         * @return mBluetooth
         */
        public ImageView getImageBluetooth() {
            return mBluetooth;
        }
    }

    /**
     * DeviceListAdapter.
     */
    private class DeviceListAdapter extends ArrayAdapter<DeviceInfo> {

        /**
         * Constructor.
         *
         * @param context must not be null.
         * @param textViewResourceId pass through parameter.
         */
        public DeviceListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "DeviceListAdapter#getView");
            }

            DeviceInfo item = getItem(position);

            SearchedDeviceViewHolder holder;
            // New rows are inflated and get their views cached in a holder tag. Recycled rows
            // reuse the holder found in that tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.search_page_list_item, null);
                UIUtils.applyDirectionality(convertView);

                TextView textDeviceName = (TextView)convertView.findViewById(R.id.device_name);
                TextView textDeviceType = (TextView)convertView.findViewById(R.id.device_summary);
                ImageView imageDeviceType =
                        (ImageView)convertView.findViewById(R.id.device_thumbnail);
                ImageView imageDlna = (ImageView)convertView.findViewById(R.id.device_dlna);
                ImageView imageWifi = (ImageView)convertView.findViewById(R.id.device_wifi);
                ImageView imageBluetooth =
                        (ImageView)convertView.findViewById(R.id.device_bluetooth);

                holder = new SearchedDeviceViewHolder(
                        imageDeviceType, textDeviceName, textDeviceType, imageDlna, imageWifi,
                        imageBluetooth);
                convertView.setTag(holder);
            } else {
                holder = (SearchedDeviceViewHolder)convertView.getTag();
                // A recycled row may still show icons from the device it displayed before. All
                // three are hidden here because setConnectTypeIcon only ever makes icons visible.
                holder.getImageDlna().setVisibility(View.GONE);
                holder.getImageWifi().setVisibility(View.GONE);
                holder.getImageBluetooth().setVisibility(View.GONE);
            }

            // Every field is written on each call, so recycled rows never keep the previous
            // device's icon or text.
            holder.getThumbnail().setImageBitmap(item.getIcon());
            setMainText(item, holder);
            setSubText(item, holder);
            setConnectTypeIcon(item, holder);

            return convertView;
        }

        /**
         * Set Name of device.
         *
         * @param item DeviceInfo object. must not be null.
         * @param holder target view
         */
        private void setMainText(DeviceInfo item, SearchedDeviceViewHolder holder) {
            holder.getName().setText(item.getName());
        }

        /**
         * Set Summary of SearchDevice, which is specified by item.
         *
         * @param item DeviceInfo object. must not be null.
         * @param holder target view.
         */
        private void setSubText(DeviceInfo item, SearchedDeviceViewHolder holder) {
            holder.getSummary().setText(item.getSummary());
        }

        /**
         * Set ConnectType icon of SearchDevice, which is specified by item.
         *
         * @param item DeviceInfo object. must not be null.
         * @param holder target view.
         */
        private void setConnectTypeIcon(DeviceInfo item, SearchedDeviceViewHolder holder) {
            // A device with several bearers shows several icons. Both DLNA bearer types share the
            // single DLNA icon.
            List<BearerInfo> bearerInfos = item.getBearerInfoList();
            for (BearerInfo info : bearerInfos) {
                switch (info.getType()) {
                    case DLNA_DMR:
                    case DLNA_DMS:
                        holder.getImageDlna().setVisibility(View.VISIBLE);
                        break;
                    case WIFI_DISPLAY:
                        holder.getImageWifi().setVisibility(View.VISIBLE);
                        break;
                    case BLUETOOTH:
                        holder.getImageBluetooth().setVisibility(View.VISIBLE);
                        break;
                    // Any other bearer type gets no icon and is only logged.
                    default:
                        if (Dbg.d()) {
                            Dbg.d("DeviceSearchPage" + LOG_PREFIX
                                    + "DeviceListAdapter#setConnectTypeIcon : unknown");
                        }
                }
            }
        }
    }

    /**
     * Operation class to search.
     */
    private class SearchOperation extends Operation {

        @Override
        public Operation.Type getType() {
            return Operation.Type.SEARCH;
        }

        @Override
        public void execute() {
            // Each operation here calls super.execute before doing its work.
            super.execute();
            // The updater is initialized before the search starts, ahead of the bearers the
            // controller reports through notifyBearersFound.
            mDeviceListUpdater.initialize();
            mBearerController.search();
        }

        @Override
        public void notifyCompleted(BearerController.CompletedType type) {
            super.notifyCompleted(type);
            // Every completion type, including a cancel, completes the search, so the manager can
            // move on to whatever was queued behind it.
            complete();
        }
    }

    /**
     * Operation class to turn on bearers.
     */
    private class TurnOnOperation extends Operation {

        @Override
        public Operation.Type getType() {
            return Operation.Type.TURN_ON;
        }

        @Override
        public void execute() {
            super.execute();
            mBearerController.turnOn();
        }

        @Override
        public void notifyCompleted(BearerController.CompletedType type) {
            super.notifyCompleted(type);
            // A failed or canceled turn-on is also completed, so a queued search still runs after
            // it.
            complete();
        }
    }

    /**
     * Operation class to connect.
     */
    private class ConnectOperation extends Operation {

        private DeviceInfo mDeviceInfo;

        private BearerInfo mBearerInfo;

        /**
         * Flag if could_not_connect_dialog should be shown on resume.
         */
        private boolean mIsCouldNotConnectDialog = false;

        /**
         * Both arguments are required because execute connects with the bearer, and the dialogs
         * and broadcast need the device.
         */
        public ConnectOperation(DeviceInfo deviceInfo, BearerInfo bearerInfo) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX + "ConnectOperation#ConnectOperation<in>");
            }
            if (deviceInfo == null) {
                throw new IllegalArgumentException("deviceInfo is null");
            }
            if (bearerInfo == null) {
                throw new IllegalArgumentException("bearerInfo is null");
            }

            mDeviceInfo = deviceInfo;
            mBearerInfo = bearerInfo;
        }

        @Override
        public Operation.Type getType() {
            return Operation.Type.CONNECT;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Operations that are only queued show nothing on resume; only the executing connect
            // restores its dialog.
            if (isExecuted()) {
                if (mIsCouldNotConnectDialog) {
                    showCouldNotConnectDialog(this, mDeviceInfo, mBearerInfo);
                } else {
                    showConnectingDialog();
                }
            }
        }

        @Override
        public void execute() {
            super.execute();
            if (!mIsPausing) {
                /*
                 * If this activity is not pausing, show connecting dialog.
                 * If this activity is pausing, the dialog is shown when onResume is called.
                 */
                showConnectingDialog();
            }
            // The connect is issued even while paused. The result is reported through
            // notifyConnectCompleted regardless of whether the dialog was shown.
            mBearerController.connect(mBearerInfo);
        }

        @Override
        public void notifyCompleted(BearerController.CompletedType completedType) {
            super.notifyCompleted(completedType);
            // The connecting dialog is dismissed for every outcome before the outcome is handled.
            DialogUtil.dismissDialog(getFragmentManager(), "connecting_dialog");
            switch (completedType) {
                case SUCCEEDED:
                    Intent intent = DeviceSearchPageActivityUtil.putIntentExtra(
                            DeviceSearchPageActivity.this, mDeviceInfo);
                    connectSucceededSendBroadcast(intent);
                    // The radio carrying the new connection is kept on by clearing its flag, so
                    // onStop does not switch it off.
                    if (mBearerInfo.getType() == BearerInfo.Type.BLUETOOTH) {
                        mDoBtTurnOff = false;
                    } else if (mBearerInfo.getType() == BearerInfo.Type.WIFI_DISPLAY) {
                        mDoWfTurnOff = false;
                    }
                    // The activity finishes before the operation completes. onStop then sees no
                    // connect running and cancels the controller.
                    finish();
                    complete();
                    break;
                case FAILED:
                    // A failure does not complete the operation. It stays executing until the
                    // could-not-connect dialog is destroyed, or until onResume shows that dialog
                    // if the activity was paused.
                    if (!mIsPausing) {
                        showCouldNotConnectDialog(this, mDeviceInfo, mBearerInfo);
                    } else {
                        /**
                         * If this activity is pausing, late showCouldNotConnectDialog
                         * to onResume.
                         */
                        mIsCouldNotConnectDialog = true;
                    }
                    break;
                case CANCELED:
                    // A cancel, for example from the connecting dialog, completes the operation so
                    // that anything queued behind it can start.
                    complete();
                    break;
                default:
                    // Any completion type other than the three handled ones is rejected with an
                    // exception.
                    throw new IllegalArgumentException("illegal type = " + completedType);
            }
        }
    }
}
