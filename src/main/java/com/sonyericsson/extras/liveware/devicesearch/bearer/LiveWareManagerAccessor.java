/*
 * Reads the device_unique_id values from the table at
 * SmartConnectAPI.SmartConnectDevices.LIGHT_THEME_URI. It reports them as a single
 * LIVEWARE_MANAGER BearerInfo whose bundle holds them under remove_list. search() starts one
 * asynchronous run with no observer or timer, so each search queries once. doSearchAsync returns
 * true on every path, closes the cursor in a finally block, and notifies the listener only when at
 * least one ID was read.
 */
package com.sonyericsson.extras.liveware.devicesearch.bearer;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.sonyericsson.extras.liveware.utils.Dbg;
import com.sonymobile.smartconnect.internal.SmartConnectAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * LiveWare Manager accessor class.
 */
public class LiveWareManagerAccessor extends AbstractBaseAsyncSearchAccessor {

    private static final String LOG_PREFIX = "[LiveWareManagerAccessor]";
    private Context mContext;

    /**
     * Constructor.
     *
     * @param context A context (must not be null).
     */
    LiveWareManagerAccessor(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        mContext = context;
    }

    @Override
    public Type getType() {
        return Type.LIVEWARE_MANAGER;
    }

    @Override
    public void connect(BearerInfo info) {
        throw new UnsupportedOperationException("connect");
    }

    @Override
    protected boolean doSearchAsync() {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage"
                    + LOG_PREFIX
                    + "doSearchAsync");
        }

        Cursor cursor = getCursor();
        if (cursor == null) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage"
                        + LOG_PREFIX
                        + "doSearchAsync : cursor is null");
            }
            // With no cursor, nothing is reported.
            return true;
        }

        try {

            ArrayList<String> list = getList(cursor);

            // A null list (missing column or interrupted thread) and an empty list are treated
            // alike: the listener is not notified.
            if ((list == null) || list.isEmpty()) {
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage"
                            + LOG_PREFIX
                            + "doSearchAsync : list is null or empty");
                }
                return true;
            }

            BearerInfoImpl info = new BearerInfoImpl(BearerInfo.Type.LIVEWARE_MANAGER);
            List<BearerInfo> bearerInfos = new ArrayList<BearerInfo>();
            Bundle tempBundle = new Bundle();

            // All IDs travel in one bundle of one BearerInfo, not one BearerInfo per device.
            tempBundle.putStringArrayList("remove_list", list);
            info.putParcelableValue("parcelable_key", tempBundle);
            bearerInfos.add(info);

            getListener().notifyBearersFound(this, bearerInfos);

        } finally {
            // Runs on every exit from the try block, so the cursor is also closed on the
            // empty-list return and when getList or the listener throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        // true is returned even after a notification.
        return true;
    }

    @Override
    protected void onSearchCompleted() {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage"
                    + LOG_PREFIX
                    + "onSearchCompleted");
        }

    }

    /**
     * Search devices.
     */
    @Override
    public void search() {
        super.search();
        startSearchAsync();
    }

    /**
     * get cursor.
     *
     * @return cursor.
     */
    protected Cursor getCursor() {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage"
                    + LOG_PREFIX
                    + "getCursor");
        }

        // A null projection and selection read every column and row. A null result is handled by
        // doSearchAsync.
        return mContext.getContentResolver()
                .query(SmartConnectAPI.SmartConnectDevices.LIGHT_THEME_URI, null, null, null, null);
    }

    /**
     * Get the list of device unique IDs.
     *
     * @param cursor LiveWare Manager's cursor.
     * @return list of IDs, null if the column is missing or the thread is interrupted.
     */
    private ArrayList<String> getList(Cursor cursor) {

        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage"
                    + LOG_PREFIX
                    + "setRemoveList");
        }

        int uniqueIDIndex = cursor.getColumnIndex("device_unique_id");

        if (uniqueIDIndex == -1) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage"
                        + LOG_PREFIX
                        + "getList : column is not found");
            }
            // Null rather than an empty list marks the missing column.
            return null;
        }

        ArrayList<String> removeList = new ArrayList<String>();

        while (cursor.moveToNext()) {

            if (Thread.interrupted()) {
                if (Dbg.d()) {
                    Dbg.d("DeviceSearchPage"
                            + LOG_PREFIX
                            + "thread is interrupted");
                }

                // An interrupt returns null and discards the IDs read so far, so an interrupted
                // run reports nothing. Thread.interrupted() also clears the flag.
                return null;
            }

            String id = cursor.getString(uniqueIDIndex);

            // Rows with a null ID are skipped.
            if (id != null) {
                removeList.add(id);
            }

            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage"
                        + LOG_PREFIX
                        + "ID : " + id);
            }
        }

        return removeList;
    }
}
