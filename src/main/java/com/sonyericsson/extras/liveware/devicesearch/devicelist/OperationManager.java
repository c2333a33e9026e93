package com.sonyericsson.extras.liveware.devicesearch.devicelist;

import com.sonyericsson.extras.liveware.devicesearch.bearer.BearerController;
import com.sonyericsson.extras.liveware.utils.Dbg;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Operation management class.
 *
 */
public class OperationManager {

	/**
	 * MAX size.
	 */
	private static final int MAX_SIZE = 3;
	/**
	 * FIFO queue. Only the head operation receives the relayed onResume, execute and
	 * notifyCompleted calls.
	 */
	private Queue<Operation> mOperationQueue = new LinkedList<Operation>();
	private static final String LOG_PREFIX = "[OperationManager]";

	/**
	 * Finalize.
	 */
	public void dispose() {
	    mOperationQueue.clear();
	}

	/**
	 * Get Operation type waited for execute.
	 *
	 * @return Operation type
	 * @throws RuntimeException foremost operation is not executed
	 */
	public Operation.Type getTypeExecutedFirst() {

		Operation operation = mOperationQueue.peek();
		if (operation == null) {
			return Operation.Type.NULL;
		} else if (!operation.isExecuted()) {
			// A queued head that has not started yet counts as a caller error, so execute must be
			// called before asking for the type.
			throw new RuntimeException("operation is not executed");
		}

		return operation.getType();
	}

	/**
	 * Get size.
	 *
	 * @return size
	 */
	public int getSize() {
		return mOperationQueue.size();
	}

	/**
	 * Remove ,and create a new Operation Queue, operation that is not executed Operation
	 * Queue.
	 *
	 */
	public void removeNoExecute() {

		// Keeps executed operations in their original order and drops unstarted ones. For example,
		// [executed SEARCH, pending CONNECT] becomes [SEARCH].
		Queue<Operation> queue = new LinkedList<Operation>();
		for (Operation operation : mOperationQueue) {
			if (operation.isExecuted()) {
				queue.add(operation);
			}
		}
        mOperationQueue.clear();
        mOperationQueue = queue;
	}

	/**
     * Remove,and create a new Operation Queue, operation that is completed Operation
     * Queue.
     *
     */
	public void removeCompleted() {

		// Drops completed operations at any position, not only the head.
		Queue<Operation> queue = new LinkedList<Operation>();
		for (Operation operation : mOperationQueue) {
			if (!operation.isCompleted()) {
				queue.add(operation);
			}
		}
		mOperationQueue.clear();
		mOperationQueue = queue;
	}

	/**
	 * Add Operation.
	 *
	 * @param operation Operation
	 * @throws IllegalArgumentException Operation is null.
	 */
	public void add(Operation operation) {
		if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "add<in>");
        }
        if (operation == null) {
			throw new IllegalArgumentException("operation is null");
		} else if (mOperationQueue.size() >= MAX_SIZE) {
			throw new RuntimeException("operation is over size.");
		}
        mOperationQueue.add(operation);
	}

	/**
	 * Relay the onResume() calling to foremost Operation.
	 */
	public void onResume() {
		if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "onResume<in>");
        }
        Operation operation = mOperationQueue.peek();
		if (operation != null) {
			operation.onResume();
			removeCompleted();
		}
	}

	/**
	 * Relay the execute() calling to foremost Operation.
	 */
	public void execute() {
		if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "execute<in>");
        }
        Operation operation = mOperationQueue.peek();
		if (operation != null) {
			// Each operation is executed once. After the head completes, the next one starts only
			// on a further execute call.
			if (!operation.isExecuted()) {
				operation.execute();
			}
			removeCompleted();
		}
	}

	/**
	 * Relay the notifyCompleted(CompletedType) calling to foremost Operation.
	 */
	public void notifyCompleted(BearerController.CompletedType type) {
		if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "notifyCompleted<in>");
        }
        Operation operation = mOperationQueue.peek();
		if (operation != null) {
			operation.notifyCompleted(type);
			removeCompleted();
		}
	}
}
