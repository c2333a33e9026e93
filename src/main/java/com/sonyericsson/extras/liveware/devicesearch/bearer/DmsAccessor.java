/*
 * Finds DLNA_DMS bearers by querying the device table whose URI ContentPlugin.Devices.getUri
 * returns for the com.sonymobile.dlna.provider.cds authority. search() posts a ten-second timer
 * that calls cancel(), registers a content observer on that URI so each change re-runs
 * startSearchAsync, and starts a first query. Each doSearchAsync replaces the held cursor and
 * builds one BearerInfo per row. It reports the list as found on the first run of a search, and as
 * removed-and-found against the previous list afterwards. onSearchCompleted and dispose unregister
 * the observer, close the cursor and clear the timer.
 */
package com.sonyericsson.extras.liveware.devicesearch.bearer;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.sonyericsson.extras.liveware.devicesearch.util.Utils;
import com.sonyericsson.extras.liveware.utils.Dbg;
import com.sonymobile.mediacontent.ContentPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The class for searching DMS device.
 */
public class DmsAccessor extends AbstractBaseAsyncSearchAccessor {

    private static final String LOG_PREFIX = "[DmsAccessor]";
    private static final int WAIT_TIME_SEARCH_DMS = 1000 * 10;

    // Cursor of registered DMS.
    private Cursor mDmsCursor;
    private Context mContext;
    /**
     * The previous result within the current search. It is null until the first report and again
     * after onSearchCompleted.
     */
    private List<BearerInfo> mLastTimeBearerInfoList = null;

    //for content observer
    private Uri mDmsTableUri = null;
    private Handler mHandler = new Handler();
    /**
     * Built with its own new Handler rather than mHandler, so onChange is dispatched on the looper
     * of the constructing thread.
     */
    private ContentObserver mDmsContentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            startSearchAsync();
        }
    };

    /**
     * Constructor.
     *
     * @param context The context (must not be null).
     */
    public DmsAccessor(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        try {
            // A NoClassDefFoundError from getUri() leaves the URI null. search() then skips the
            // timer and observer, and doSearchAsync returns at once.
            mDmsTableUri = getUri();
        } catch (NoClassDefFoundError e) {
            mDmsTableUri = null;
        }

        mContext = context;
    }

    @Override
    public void dispose() {
        super.dispose();

        mHandler.removeCallbacksAndMessages(null);
        finishDmsSearch();
    }

    @Override
    public Type getType() {
        return Type.DLNA_DMS;
    }

    @Override
    public void search() {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage"
                    + LOG_PREFIX
                    + "State#search<in> ");
        }

        super.search();

        // The timer and observer are set up only when the URI is known; startSearchAsync runs
        // either way.
        if (mDmsTableUri != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancel();
                }
            }, WAIT_TIME_SEARCH_DMS);

            mContext.getContentResolver()
                    .registerContentObserver(mDmsTableUri, false, mDmsContentObserver);
        }

        startSearchAsync();
    }

    @Override
    public void connect(BearerInfo bearerInfo) {
        throw new UnsupportedOperationException("connect");
    }

    @Override
    protected boolean doSearchAsync() {
        if (mDmsTableUri == null) {
            // Unsupported Device.
            return true;
        }

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage"
                    + LOG_PREFIX
                    + "State#doSearchAsync<in> "
                    + getClass().getSimpleName());
        }

        // A null cursor, e.g. after a SecurityException in getCursor, still replaces and closes
        // the previous one before the method returns.
        Cursor cursor = getCursor();
        setLatestCursor(cursor);

        if (cursor == null) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage"
                        + LOG_PREFIX
                        + "State#doSearchAsync#NoDevice");
            }
            return true;
        }

        List<BearerInfo> bearerInfoList = createDmsList(cursor);

        // The first run of a search reports found. Later runs give the listener both the previous
        // and the current list.
        if (mLastTimeBearerInfoList != null) {
            getListener().notifyBearersRemovedAndFound(this,
                    mLastTimeBearerInfoList, bearerInfoList);
        } else {
            getListener().notifyBearersFound(this, bearerInfoList);
        }
        mLastTimeBearerInfoList = bearerInfoList;

        // Only this exit returns false; the unsupported and no-cursor exits return true.
        return false;
    }

    @Override
    protected void onSearchCompleted() {
        // Clearing the previous list makes the next search start with notifyBearersFound.
        mLastTimeBearerInfoList = null;

        mHandler.removeCallbacksAndMessages(null);
        finishDmsSearch();
    }

    /**
     * Get URI of DMS DB.
     *
     * @return the URI of DMS DB.
     */
    protected Uri getUri() {
        return ContentPlugin.Devices.getUri("com.sonymobile.dlna.provider.cds");
    }

    /**
     * Get cursor of DMS DB.
     *
     * @return cursor of DMS DB.
     */
    protected Cursor getCursor() {

        Cursor cursor = null;

        try {
            // A null projection and selection read all columns of all rows. A SecurityException is
            // logged and leaves the result null.
            cursor = mContext.getContentResolver().query(mDmsTableUri, null, null, null, null);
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
        if (mDmsCursor != null) {
            if (!mDmsCursor.isClosed()) {
                mDmsCursor.close();
            }
        }
        mDmsCursor = cursor;
    }

    /**
     * Finish search.
     */
    private void finishDmsSearch() {
        // No null check is needed here, because mDmsContentObserver is assigned at field
        // initialization.
        mContext.getContentResolver().unregisterContentObserver(mDmsContentObserver);
        setLatestCursor(null);
    }

    /**
     * Get icon bitmap by given URI.
     *
     * @param uri Received URI.
     * @return Icon bitmap.
     */
    protected Bitmap getIcon(String uri) {
        return Utils.getIconFromHttp(uri);
    }

    /**
     * Create DMS list from the cursor.
     *
     * @param cursor Result of DMS DB.
     * @return List of DMS.
     */
    private List<BearerInfo> createDmsList(Cursor cursor) {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage"
                    + LOG_PREFIX
                    + "State#createDmsList<in> ");
        }

        List<BearerInfo> resultList = new ArrayList<BearerInfo>();
        int idColumnIndex = cursor.getColumnIndex("device_id");
        // The display name comes from the column name. Unlike the DMR table, there is no
        // capability column or filter.
        int friendlyNameColumnIndex = cursor.getColumnIndex("name");
        int iconUriColumnIndex = cursor.getColumnIndex("uri_icon");

        // If any of the three columns is missing, the list is empty, and doSearchAsync still
        // reports it.
        if ((idColumnIndex == -1)
                || (friendlyNameColumnIndex == -1)
                || (iconUriColumnIndex == -1)) {
            return resultList;
        }

        while (cursor.moveToNext()) {

            // Thread.interrupted() clears the flag. The rows built so far are returned and
            // reported.
            if (Thread.interrupted()) {
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage"
                            + LOG_PREFIX
                            + "thread is interrupted");
                }

                return resultList;
            }

            String id = cursor.getString(idColumnIndex);
            String friendlyName = cursor.getString(friendlyNameColumnIndex);
            String iconUri = cursor.getString(iconUriColumnIndex);

            BearerInfoImpl bearerInfo = new BearerInfoImpl(BearerInfo.Type.DLNA_DMS);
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
                // The bitmap is stored on the BearerInfo beside the bundle. A failed fetch leaves
                // only thumbnail_uri.
                if (iconBitmap != null) {
                    bearerInfo.putBitmapValue("thumbnail", iconBitmap);
                }
            }

            bearerInfo.putParcelableValue("parcelable_key", tempBundle);

            resultList.add(bearerInfo);
        }

        return resultList;
    }
}
