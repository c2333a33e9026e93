/*
 * Finds DLNA_DMR bearers by querying a device table through a content provider. It uses the URI
 * from DmrDevicesV5.Factory and falls back to the one from DmrDevicesV1.Factory. search() posts a
 * ten-second timer that calls cancel(), registers a content observer on each available URI so
 * every table change re-runs startSearchAsync, and starts a first query. Each doSearchAsync turns
 * the rows into BearerInfo objects, keeps those that match the target capabilities, and reports
 * them against the previous list of the same search. onSearchCompleted and dispose unregister the
 * observers, close the held cursor and clear the timer.
 */
package com.sonyericsson.extras.liveware.devicesearch.bearer;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.sonyericsson.extras.liveware.devicesearch.outside.DmrDevicesV1;
import com.sonyericsson.extras.liveware.devicesearch.outside.DmrDevicesV5;
import com.sonyericsson.extras.liveware.devicesearch.util.Utils;
import com.sonyericsson.extras.liveware.utils.Dbg;

import java.util.ArrayList;
import java.util.List;

/**
 * The class for searching DMR bearer.
 */
public class DmrAccessor extends AbstractBaseAsyncSearchAccessor {

    private static final String LOG_PREFIX = "[DmrAccessor]";
    /**
     * Ten seconds after search() starts, the posted runnable calls cancel().
     */
    private static final int WAIT_TIME_SEARCH_DMR = 1000 * 10;

    // Cursor of registered DMR.
    private Cursor mDmrCursor;
    /**
     * Null until the first report of a search. After that it holds the previous result, which is
     * passed as the old side of notifyBearersRemovedAndFound. onSearchCompleted resets it.
     */
    private List<BearerInfo> mLastTimeBearerInfoList = null;

    //for content observer
    private Uri mDmrTableUri = null;
    private Uri mOldDmrTableUri = null;
    private ContentObserver mDmrContentObserver = null;
    private ContentObserver mOldDmrContentObserver = null;
    /**
     * Null means no capability filter; see hasTargetCapability.
     */
    private int[] mTargetCapabilities = null;
    private Handler mHandler = new Handler();
    private Context mContext;

    /**
     * content observer class.
     */
    private class DmrContentObserver extends ContentObserver {

        /**
         * constructor.
         *
         * @param handler The handler to run on.
         */
        public DmrContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Any change to an observed table re-runs the query, so the listener gets updated
            // lists while the search lasts.
            startSearchAsync();
        }
    }

    /**
     * Constructor.
     *
     * @param context            The context.
     * @param targetCapabilities target capabilities.
     */
    public DmrAccessor(Context context, int[] targetCapabilities) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // A NoClassDefFoundError from getUri() leaves this URI and its observer null instead of
        // failing construction. The older table is tried on its own below.
        try {
            mDmrTableUri = getUri();
            mDmrContentObserver = new DmrContentObserver(mHandler);
        } catch (NoClassDefFoundError e) {
            mDmrTableUri = null;
            mDmrContentObserver = null;
        }

        try {
            mOldDmrTableUri = getOldUri();
            mOldDmrContentObserver = new DmrContentObserver(mHandler);
        } catch (NoClassDefFoundError e) {
            mOldDmrTableUri = null;
            mOldDmrContentObserver = null;
        }

        if (mDmrTableUri != null) {
            // When both factories give the same URI, the older one is dropped so that one table is
            // not observed and queried twice.
            if (mDmrTableUri.equals(mOldDmrTableUri)) {
                mOldDmrTableUri = null;
                mOldDmrContentObserver = null;
            }
        }

        mContext = context;
        if (targetCapabilities != null) {
            // Cloned so that later changes to the caller's array do not alter filtering.
            mTargetCapabilities = targetCapabilities.clone();
        }
    }

    @Override
    public void dispose() {
        super.dispose();

        mHandler.removeCallbacksAndMessages(null);
        finishDmrSearch();
    }

    @Override
    public Type getType() {
        return Type.DLNA_DMR;
    }

    @Override
    public void search() {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage"
                    + LOG_PREFIX
                    + "State#search<in> ");
        }

        super.search();

        // With neither URI available, no timer or observer is set up. startSearchAsync still runs,
        // and doSearchAsync returns at once.
        if (mDmrTableUri != null || mOldDmrTableUri != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancel();
                }
            }, WAIT_TIME_SEARCH_DMR);

            // notifyForDescendants is false, so only changes reported for exactly this URI trigger
            // onChange.
            if (mDmrTableUri != null && mDmrContentObserver != null) {
                mContext.getContentResolver()
                        .registerContentObserver(mDmrTableUri, false, mDmrContentObserver);
            }
            if (mOldDmrTableUri != null && mOldDmrContentObserver != null) {
                mContext.getContentResolver()
                        .registerContentObserver(mOldDmrTableUri, false, mOldDmrContentObserver);
            }
        }

        startSearchAsync();
    }

    @Override
    public void connect(BearerInfo bearerInfo) {
        throw new UnsupportedOperationException("connect");
    }

    @Override
    protected boolean doSearchAsync() {
        if (mDmrTableUri == null && mOldDmrTableUri == null) {
            // Unsupported Device.
            return true;
        }

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage"
                    + LOG_PREFIX
                    + "State#doSearchAsync<in> "
                    + getClass().getSimpleName());
        }

        Cursor cursor = null;
        if (mDmrTableUri != null) {
            cursor = getCursor(mDmrTableUri);
        }
        if (mOldDmrTableUri != null) {
            // The older table is queried only when the newer one gave no cursor, e.g. after a
            // SecurityException in getCursor.
            if (cursor == null) {
                cursor = getCursor(mOldDmrTableUri);
            }
        }
        // Closes the cursor of the previous run and keeps this one open until the next run or
        // finishDmrSearch. A null cursor also closes the previous one.
        setLatestCursor(cursor);

        if (cursor == null) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage"
                        + LOG_PREFIX
                        + "State#doSearchAsync#NoDevice");
            }
            return true;
        }

        List<BearerInfo> bearerInfoList = createDmrList(cursor);

        // The first list of a search is reported as found. Later runs pass the previous and
        // current lists so the listener can work out removals, e.g. previous [A, B] and current
        // [B, C] means A left and C appeared.
        if (mLastTimeBearerInfoList != null) {
            getListener().notifyBearersRemovedAndFound(this,
                    mLastTimeBearerInfoList, bearerInfoList);
        } else {
            getListener().notifyBearersFound(this, bearerInfoList);
        }
        mLastTimeBearerInfoList = bearerInfoList;

        // false is returned only here, after a list was reported; every other exit of this method
        // returns true.
        return false;
    }

    @Override
    protected void onSearchCompleted() {
        // Clearing the previous list makes the next search report its first result through
        // notifyBearersFound.
        mLastTimeBearerInfoList = null;

        mHandler.removeCallbacksAndMessages(null);
        finishDmrSearch();
    }

    /**
     * Get URI of DMR DB.
     *
     * @return the URI of DMR DB.
     */
    protected Uri getUri() {
        return DmrDevicesV5.Factory.getUri();
    }

    /**
     * Get URI of old DMR DB.
     *
     * @return the URI of old DMR DB.
     */
    protected Uri getOldUri() {
        return DmrDevicesV1.Factory.getUri();
    }

    /**
     * Get cursor of DMR DB.
     *
     * @param uri connect uri.
     * @return cursor of DMR DB.
     */
    protected Cursor getCursor(Uri uri) {

        Cursor cursor = null;

        try {
            // A null projection and selection read all columns of all rows. A SecurityException is
            // logged and leaves the cursor null, which doSearchAsync treats as no device.
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        } catch (SecurityException e) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage"
                        + LOG_PREFIX
                        + "getCursor : SecurityException : " + e);
            }
        }

        return cursor;
    }

    /**
     * Set latest cursor.
     *
     * @param cursor the cursor.
     */
    private void setLatestCursor(Cursor cursor) {
        if (mDmrCursor != null) {
            if (!mDmrCursor.isClosed()) {
                mDmrCursor.close();
            }
        }
        mDmrCursor = cursor;
    }

    /**
     * Finish search.
     */
    private void finishDmrSearch() {
        // Each observer is null when its URI could not be resolved at construction.
        if (mDmrContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mDmrContentObserver);
        }
        if (mOldDmrContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mOldDmrContentObserver);
        }
        setLatestCursor(null);
    }

    /**
     * Get icon bitmap by given URI.
     *
     * @param uri Received URI.
     * @return Icon bitmap.
     */
    protected Bitmap getIcon(String uri) {
        // Called once for each row that has an icon URI, inside the row loop, so each such row
        // costs one icon fetch.
        return Utils.getIconFromHttp(uri);
    }

    /**
     * Create DMR list from the cursor.
     *
     * @param cursor Result of DMR DB.
     * @return List of DMR.
     */
    private List<BearerInfo> createDmrList(Cursor cursor) {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage"
                    + LOG_PREFIX
                    + "State#createDmrList<in> ");
        }

        List<BearerInfo> resultList = new ArrayList<BearerInfo>();

        int idColumnIndex = cursor.getColumnIndex("device_id");
        int friendlyNameColumnIndex = cursor.getColumnIndex("device_name");
        int iconUriColumnIndex = cursor.getColumnIndex("uri_icon");
        int capabilityColumnIndex = cursor.getColumnIndex("device_capabilities");

        // If any of the four columns is missing, the list is empty, and doSearchAsync still
        // reports it.
        if ((idColumnIndex == -1)
                || (friendlyNameColumnIndex == -1)
                || (iconUriColumnIndex == -1)
                || (capabilityColumnIndex == -1)) {
            return resultList;
        }

        while (cursor.moveToNext()) {

            // Thread.interrupted() also clears the interrupt flag. The rows built so far are
            // returned and reported.
            if (Thread.interrupted()) {
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage"
                            + LOG_PREFIX
                            + "thread is interrupted");
                }

                return resultList;
            }

            int capability = cursor.getInt(capabilityColumnIndex);
            if (!hasTargetCapability(capability)) {
                continue;
            }
            String id = cursor.getString(idColumnIndex);
            String friendlyName = cursor.getString(friendlyNameColumnIndex);
            String iconUri = cursor.getString(iconUriColumnIndex);

            BearerInfoImpl bearerInfo = new BearerInfoImpl(BearerInfo.Type.DLNA_DMR);
            Bundle tempBundle = new Bundle();

            // Null columns are left out of the bundle rather than stored as null.
            if (id != null) {
                tempBundle.putString("id", id);
            }
            if (friendlyName != null) {
                tempBundle.putString("name", friendlyName);
            }
            if (iconUri != null) {
                tempBundle.putString("thumbnail_uri", iconUri);
                Bitmap iconBitmap = getIcon(iconUri);
                if (iconBitmap != null) {
                    // The bitmap is stored on the BearerInfo beside the bundle. A failed fetch
                    // leaves only thumbnail_uri.
                    bearerInfo.putBitmapValue("thumbnail", iconBitmap);
                }
            }
            tempBundle.putInt("capability", capability);

            bearerInfo.putParcelableValue("parcelable_key", tempBundle);
            resultList.add(bearerInfo);
        }

        return resultList;
    }

    /**
     * Judge whether the capability contains all bits of at least one of the target
     * capabilities. Always true when no target capabilities are set.
     *
     * @param capability capability from mDmrCursor.
     * @return result
     */
    private boolean hasTargetCapability(int capability) {

        if (mTargetCapabilities == null) {
            return true;
        }
        for (int targetCapability : mTargetCapabilities) {
            // A target matches when every one of its bits is set. With capability 11 (binary 1011)
            // and targets {3, 4}, 11 & 3 = 3 matches. With capability 8, 8 & 3 = 0 and 8 & 4 = 0,
            // so the row is skipped. A target of 0 matches any capability.
            if ((capability & targetCapability) == targetCapability) {
                return true;
            }
        }
        return false;
    }

}
