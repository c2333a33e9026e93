/*
 * Keeps an ArrayAdapter of DeviceInfo in step with a changing list of BearerInfo by turning the
 * bearers into devices on a background AsyncTask. add and removeAndAdd edit the bearer list, set a
 * dirty flag and call executeIfNeeded, which starts a task only when the flag is set and no task
 * is running. When a task ends or is cancelled, onTaskEnd clears the task and checks the flag
 * again, so changes made during a run are picked up by one follow-up run. Each added BearerInfo is
 * also kept so that initialize can release it, and dispose runs initialize before disposing the
 * controller under the object lock that the background work also holds.
 */
package com.sonyericsson.extras.liveware.devicesearch.devicelist;

import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import com.sonyericsson.extras.liveware.devicesearch.bearer.BearerInfo;
import com.sonyericsson.extras.liveware.devicesearch.device.DeviceController;
import com.sonyericsson.extras.liveware.devicesearch.device.DeviceInfo;
import com.sonyericsson.extras.liveware.utils.Dbg;

import java.util.ArrayList;
import java.util.List;

/**
 * Device List Updater.
 * Update operation is only 1 processing.
 *
 */
public class DeviceListUpdater {

	/**
	 * Set to null by dispose; the background task reads it under the same lock and returns null
	 * once it is gone.
	 */
	private DeviceController mDeviceController;
	/**
	 * Current bearers to convert; each task gets a snapshot copy of this list.
	 */
	private List<BearerInfo> mBearerInfos = new ArrayList<BearerInfo>();
	/**
	 * Every BearerInfo added since the last initialize, including ones later dropped by
	 * removeAndAdd, so that initialize can release each of them.
	 */
	private List<BearerInfo> mReserveReleaseInfos = new ArrayList<BearerInfo>();
	private ArrayAdapter<DeviceInfo> mAdapter;
	/**
	 * Non-null while a conversion runs; executeIfNeeded uses it as the guard that allows only one
	 * run at a time.
	 */
	private AsyncTask<List<BearerInfo>, Void, List<DeviceInfo>> mTask = null;
	/**
	 * Dirty flag: true when the bearer list changed since the last task started. For example, an
	 * add during a running task leaves it true, so onTaskEnd starts another run.
	 */
	private boolean mIsUpdated = false;
	private static final String LOG_PREFIX = "[DeviceListUpdater]";

	/**
	 * Constructor.
	 *
	 * @param deviceController Instance of DeviceController
	 * @param adapter Adapter for updating view
	 * @throws IllegalArgumentException deviceController or adapter is null
	 */
	public DeviceListUpdater(DeviceController deviceController, ArrayAdapter<DeviceInfo> adapter) {
		// Both collaborators are required because the later methods use them without null checks.
		if (deviceController == null) {
			throw new IllegalArgumentException("deviceController is null");
		}
		if (adapter == null) {
			throw new IllegalArgumentException("adapter is null");
		}
        mDeviceController = deviceController;
		mAdapter = adapter;
	}

	/**
	 * Finalize.
	 */
	public void dispose() {
		if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "dispose<in>");
        }
        // initialize cancels the task and releases the bearers first; the lock then waits for any
        // doInBackground still inside createDeviceInfoList before the controller is disposed and
        // nulled.
        initialize();
        synchronized (this) {
            mDeviceController.dispose();
            mDeviceController = null;
		}
	}

	/**
	 * Initialize data.
	 */
	public void initialize() {
		if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "initialize<in>");
        }
        // The flag is cleared after cancelling, so the onTaskEnd reached through onCancelled does
        // not start a new run on the emptied list unless add is called in between.
        cancel();
		mIsUpdated = false;
		mAdapter.clear();
		mBearerInfos.clear();
		// Releases every bearer recorded since the last initialize, not only those still in
		// mBearerInfos.
		for (BearerInfo info : mReserveReleaseInfos) {
			info.release();
		}
		mReserveReleaseInfos.clear();
	}

	/**
	 * Cancel to be updating.
	 */
	public void cancel() {
		if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "cancel<in>");
        }
        if (mTask != null) {
			mTask.cancel(true);
		}
	}

	/**
	 * Add BearerInfos.
	 *
	 * @param infos BearerInfos to be added
	 * @throws IllegalArgumentException argument is null
	 */
	public void add(List<BearerInfo> infos) {
		if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "add<in>");
        }
        if (infos == null) {
			throw new IllegalArgumentException("infos is null");
		}
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "infos size = " + infos.size());
        }
		// If a task is already running, this only marks the list dirty; the new bearers are
		// converted in the run that onTaskEnd starts.
		mIsUpdated = true;
		mBearerInfos.addAll(infos);
		mReserveReleaseInfos.addAll(infos);
		executeIfNeeded();
	}

	/**
	 * Remove and add BearerInfos.
	 *
	 * @param removeInfos BearerInfos to be removed
	 * @param addInfos BearerInfos to be added
	 * @throws IllegalArgumentException argument is null
	 */
	public void removeAndAdd(List<BearerInfo> removeInfos, List<BearerInfo> addInfos) {
		if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "removeAndAdd<in>");
        }
        if (removeInfos == null) {
			throw new IllegalArgumentException("infos is null");
		}
		if (addInfos == null) {
			throw new IllegalArgumentException("infos is null");
		}
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "removeInfos size = " +
                    removeInfos.size() + " addInfos size = " + addInfos.size());
        }

        mIsUpdated = true;
		// removeAll matches through BearerInfo equality and drops every matching entry; removed
		// bearers stay in mReserveReleaseInfos for release.
		mBearerInfos.removeAll(removeInfos);
		mBearerInfos.addAll(addInfos);
		mReserveReleaseInfos.addAll(addInfos);
		executeIfNeeded();
	}

	private void onTaskEnd() {
		if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "onTaskEnd<in>");
        }
        // Clearing mTask first lets executeIfNeeded see that no task is running.
        mTask = null;
		executeIfNeeded();
	}

	private void executeIfNeeded() {
		if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" +  LOG_PREFIX + "executeIfNeeded<in>");
        }
        if (mIsUpdated && mTask == null) {
			// The flag is cleared before starting, so only edits made after this point trigger
			// another run.
			mIsUpdated = false;

			mTask = new AsyncTask<List<BearerInfo>, Void, List<DeviceInfo>>() {
				@Override
				protected List<DeviceInfo> doInBackground(List<BearerInfo>... params) {
					if (Dbg.d()) {
                        Dbg.d("DeviceSearchPage" + LOG_PREFIX + "AyncTask#doInBackground<in>");
                    }
                    // Holding the updater's lock keeps dispose from disposing the controller in
                    // the middle of a conversion.
                    synchronized (DeviceListUpdater.this) {
						if (mDeviceController == null) {
							return null;
						}

						List<BearerInfo> infos = params[0];
						if (Dbg.d()) {
                            Dbg.d("DeviceSearchPage" + LOG_PREFIX +
                                    "AyncTask#doInBackground: infos size = " + infos.size());
                        }
						List<DeviceInfo> results = mDeviceController.createDeviceInfoList(infos);
						if (Dbg.d()) {
                            Dbg.d("DeviceSearchPage" + LOG_PREFIX +
                                  "AyncTask#doInBackground: results size = " + results.size());
                        }
					return results;
					}
				}

				@Override
				protected void onPostExecute(List<DeviceInfo> result) {
					if (Dbg.d()) {
                        Dbg.d("DeviceSearchPage" + LOG_PREFIX +
                        		"AyncTask#onPostExecute<in>");
                    }
					super.onPostExecute(result);
					// A null result, returned when the controller was already disposed, leaves the
					// adapter as it is.
					if (result != null) {
						// The adapter is replaced wholesale rather than merged, because each task
						// converts the full bearer list.
						mAdapter.clear();
						mAdapter.addAll(result);
						onTaskEnd();
					}
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();
					// Starts a run for bearers added after the cancel.
					onTaskEnd();
				}
			};
			// A copy is passed so that add and removeAndAdd can change mBearerInfos on this thread
			// while the task reads its own snapshot.
			mTask.execute(new ArrayList<BearerInfo>(mBearerInfos));

			if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX +
                          "executeIfNeeded<out> execute");
            }
        } else {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" + LOG_PREFIX +
                        "executeIfNeeded<out> no execute: mIsUpdated = " +
                        mIsUpdated + " mTask = " + mTask);
            }
        }
	}
}
