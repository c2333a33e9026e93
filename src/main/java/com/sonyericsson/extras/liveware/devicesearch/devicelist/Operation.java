package com.sonyericsson.extras.liveware.devicesearch.devicelist;

import com.sonyericsson.extras.liveware.devicesearch.bearer.BearerController;
import com.sonyericsson.extras.liveware.utils.Dbg;

/**
 * Base class for steps queued in OperationManager. A subclass reports its kind through getType and
 * marks itself done with complete(), after which the manager drops it.
 */
public abstract class Operation {

	/**
	 * Operation types
	 */
	public enum Type {
		NULL,
		TURN_ON,
		SEARCH,
		CONNECT;
	}

	private boolean mIsExecuted = false;
	private boolean mIsCompleted = false;
	private static final String LOG_PREFIX = "[Operation]";

	/**
	 * This method must be overridden by sub-class.
	 */
	public abstract Type getType();
	/**
	 * Execute onResume()
	 */
	public void onResume() {
		if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "onResume<in> " +
                    this.getClass().getSimpleName());
        }
    }
	/**
	 * Execute method.
	 */
	public void execute() {
		if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "execute<in> " +
                        this.getClass().getSimpleName());
        }

        // Subclasses that override execute must call super. Otherwise isExecuted stays false, the
        // manager runs execute again, and getTypeExecutedFirst throws.
        mIsExecuted = true;
	}

	/**
     * Notify that completed.
     *
     * @param type CompletedType
     */
    public void notifyCompleted(BearerController.CompletedType type) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "notifyCompleted<in> " +
            	this.getClass().getSimpleName());
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "notifyCompleted<in> type = "
                    + type);
        }
    }

	/**
	 * Check whether to have been executed or not.
	 *
	 * @return TRUE:have been executed, FALSE:not executed
	 */
	public boolean isExecuted() {
		return mIsExecuted;
	}

	/**
	 * Check whether to have been completed or not.
	 *
	 * @return TRUE:have been completed, FALSE:not completed
	 */
	public boolean isCompleted() {
		return mIsCompleted;
	}

	/**
	 * Complete operation.
	 */
	public void complete() {
		// Takes effect at the manager's next removeCompleted, which runs after every relayed call.
		mIsCompleted = true;
	}
}
