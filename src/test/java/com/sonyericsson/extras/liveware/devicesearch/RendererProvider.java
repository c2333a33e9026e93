/*
 * Answers the renderer query with a MatrixCursor of four columns holding at most one row, taken
 * from the static sRow. A test sets sRow before the page opens and clears it afterwards; the other
 * provider operations do nothing.
 */
package com.sonyericsson.extras.liveware.devicesearch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Plays the media renderer provider in the tests: one row, set by the test.
 */
public class RendererProvider extends ContentProvider {

    /**
     * Values in column order; null gives an empty cursor. It is static, so every provider instance
     * shares it.
     */
    static Object[] sRow;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Ignores uri, projection, selection and sort order, so every query returns the same
        // columns.
        MatrixCursor cursor = new MatrixCursor(new String[] {
                "device_id", "device_name", "uri_icon", "device_capabilities"});
        if (sRow != null) {
            cursor.addRow(sRow);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
