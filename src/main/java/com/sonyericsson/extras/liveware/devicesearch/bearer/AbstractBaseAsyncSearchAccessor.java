/*
 * Runs an accessor's search on one worker thread and reports its end on the Handler's thread.
 * search() only marks a search as active; the subclass then calls startSearchAsync to submit
 * doSearchAsync, whose result is posted back to onEndSearchAsync. completeSearch runs
 * onSearchCompleted, clears the flags and notifies the listener. cancel interrupts the task and
 * completes at once if it had not started running. After dispose shuts the executor down, every
 * entry point returns early.
 */
package com.sonyericsson.extras.liveware.devicesearch.bearer;

import android.os.Handler;

import com.sonyericsson.extras.liveware.devicesearch.Constants;
import com.sonyericsson.extras.liveware.utils.Dbg;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The abstract async implementation of the {@link Accessor}
 */
public abstract class AbstractBaseAsyncSearchAccessor extends AbstractAccessor {
    private static final String LOG_PREFIX = "[" + "AbstractBaseAsyncSearchAccessor" + "]";

    /**
     * A single-thread executor lets at most one doSearchAsync run at a time. Its shutdown state
     * doubles as the disposed check in each method.
     */
    private ExecutorService mSearchExecutor = Executors.newSingleThreadExecutor();
    /**
     * A Handler created without a Looper argument binds to the constructing thread's Looper, so
     * this object must be built on a Looper thread. onEndSearchAsync runs on that thread.
     */
    private Handler mHandler = new Handler();
    private Future<?> mFuture = null;

    /**
     * mIsSearching is true from search() until completeSearch. mIsSearchCancelled forces
     * onEndSearchAsync to complete the search even when doSearchAsync reported it as not
     * completed.
     */
    private boolean mIsSearching = false;
    /**
     * Set by the worker, and cleared on the handler thread; it is read and written only while
     * holding this, as is the interrupt check.
     */
    private boolean mIsRunningSearch = false;
    private boolean mIsSearchCancelled = false;

    public AbstractBaseAsyncSearchAccessor() {
        super();
    }

    @Override
    public void dispose() {
        if (Dbg.d()) {
            Dbg.d(Constants.Config.TAG + LOG_PREFIX + "dispose<in>");
        }

        mSearchExecutor.shutdownNow();
        mHandler.removeCallbacksAndMessages(null);
        mFuture = null;
    }

    @Override
    public void cancel() {
        if (Dbg.d()) {
            Dbg.d(Constants.Config.TAG + LOG_PREFIX + "cancel<in>");
        }

        if (mSearchExecutor.isShutdown()) {
            if (Dbg.d()) {
                Dbg.d(Constants.Config.TAG + LOG_PREFIX + "this method must not be called after dispose");
            }
            return;
        }

        if (!mIsSearching) {
            return;
        }
        mIsSearchCancelled = true;

        // Interrupt the search task; a running search completes via onEndSearchAsync.
        if (mFuture != null) {
            final boolean isRunningSearch;
            // This block pairs with the worker's synchronized block. Either the worker sees the
            // interrupt and returns before setting mIsRunningSearch, or cancel sees the flag set
            // and leaves completion to onEndSearchAsync, so the search is not completed twice.
            synchronized (this) {
                mFuture.cancel(true);
                isRunningSearch = mIsRunningSearch;
            }

            if (!isRunningSearch) {
                completeSearch();
                mFuture = null;
            }

        } else {
            // With no future, search() ran but no task was submitted, so the search completes
            // immediately.
            completeSearch();
        }
    }

    @Override
    public void search() {
        if (Dbg.d()) {
            Dbg.d(Constants.Config.TAG + LOG_PREFIX + "search<in>");
        }

        if (mSearchExecutor.isShutdown()) {
            if (Dbg.d()) {
                Dbg.d(Constants.Config.TAG + LOG_PREFIX + "this method must not be called after dispose");
            }
            return;
        }

        // Because assertions are enabled, calling search() while a search is still active throws.
        if (Constants.Config.ASSERTION_ENABLED) {
            if (mIsSearching) {
                throw new IllegalStateException("sequence is illegal");
            }
        }

        mIsSearching = true;
    }

    protected void startSearchAsync() {
        if (Dbg.d()) {
            Dbg.d(Constants.Config.TAG + LOG_PREFIX + "startSearchAsync<in>");
        }

        if (mSearchExecutor.isShutdown()) {
            if (Dbg.d()) {
                Dbg.d(Constants.Config.TAG + LOG_PREFIX + "this method must not be called after dispose");
            }
            return;
        }

        // Nothing is submitted unless search() came first, and a second call while a task is
        // pending is ignored.
        if (!mIsSearching) {
            return;
        }
        if (mFuture != null) {
            return;
        }

        mFuture = mSearchExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (Dbg.d()) {
                    Dbg.d(Constants.Config.TAG + LOG_PREFIX + "mSearchExecutor#run<in>");
                }

                synchronized (AbstractBaseAsyncSearchAccessor.this) {
                    // Thread.interrupted() also clears the interrupt flag as it checks it.
                    if (Thread.interrupted()) {
                        // mFuture.cancel(true) has been called, and cancel completed the search.
                        return;
                    }
                    mIsRunningSearch = true;
                }
                // The search runs outside the lock so that cancel never blocks waiting for it.
                // cancel(true) may interrupt the search mid-run.
                final boolean isCompleted = doSearchAsync();

                // Deliver the result on the handler thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onEndSearchAsync(isCompleted);
                    }
                });
            }
        });
    }

    /**
     * Runs the search on the worker thread.
     *
     * @return true if the search completed.
     */
    protected abstract boolean doSearchAsync();

    private void onEndSearchAsync(final boolean isCompleted) {
        if (Dbg.d()) {
            Dbg.d(Constants.Config.TAG + LOG_PREFIX + "onEndSearchAsync<in>");
        }

        if (mSearchExecutor.isShutdown()) {
            if (Dbg.d()) {
                Dbg.d(Constants.Config.TAG + LOG_PREFIX + "this method must not be called after dispose");
            }
            return;
        }

        if (Constants.Config.ASSERTION_ENABLED) {
            if (mFuture == null) {
                throw new IllegalStateException("sequence is illegal");
            }
        }

        mFuture = null;
        synchronized (this) {
            mIsRunningSearch = false;
        }

        // When the search reports that it did not complete and was not cancelled, mIsSearching
        // stays true and mFuture is null, so startSearchAsync can submit another pass.
        if (isCompleted || mIsSearchCancelled) {
            completeSearch();
        }
    }

    private void completeSearch() {
        if (Dbg.d()) {
            Dbg.d(Constants.Config.TAG + LOG_PREFIX + "completeSearch<in>");
        }

        if (Constants.Config.ASSERTION_ENABLED) {
            if (!mIsSearching) {
                throw new IllegalStateException("sequence is illegal");
            }
        }

        // The subclass hook runs before the flags are reset. setListener must have been called, or
        // getListener() returns null on the notify line.
        onSearchCompleted();
        mIsSearching = false;
        mIsSearchCancelled = false;
        getListener().notifySearchCompleted(this);
    }

    protected abstract void onSearchCompleted();

}
