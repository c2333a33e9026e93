/*
 * Exercises AccessoryProvider through the ContentResolver: URI matching and MIME types, how an id
 * URI narrows or overrides a selection, the inputs it refuses, and database upgrades. setUp
 * empties the accessory table so row counts start at zero. Upgrade tests close the provider's
 * database and replace asf.db with a hand-built older schema at a chosen version. The next
 * resolver call reopens it, so the provider runs its upgrade or rebuild from that version.
 */
package com.sonyericsson.extras.liveware.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessoryProviderTest {

    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
        // The app's start filled the store with its predefined accessories.
        mResolver.delete(AccessoryProvider.ACCESSORY_URI, null, null);
    }

    /**
     * Stores a row with only a name and returns the provider's URI for it.
     */
    private Uri insertAccessory(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        return mResolver.insert(AccessoryProvider.ACCESSORY_URI, values);
    }

    private int count(Uri uri) {
        // The cursor is closed in finally so a failing getCount still releases it.
        Cursor c = mResolver.query(uri, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void uriMatching() {
        Uri first = insertAccessory("One");
        Uri second = insertAccessory("Two");
        // Replacing the path of the returned URI gives back the table URI, so the two differ only
        // in the path the provider appended.
        assertEquals(AccessoryProvider.ACCESSORY_URI, first.buildUpon().path("accessories").build());
        assertEquals(AccessoryProvider.CONTENT_TYPE_ACCESSORIES,
                mResolver.getType(AccessoryProvider.ACCESSORY_URI));
        assertEquals(AccessoryProvider.CONTENT_ITEM_TYPE_ACCESSORIES_FEATURES,
                mResolver.getType(ContentUris.withAppendedId(AccessoryProvider.FEATURE_URI, 3)));
        assertEquals(AccessoryProvider.CONTENT_TYPE_ACCESSORIES_NFC_DATA,
                mResolver.getType(AccessoryProvider.NFC_DATA_URI));

        // An id URI narrows a query and replaces the selection of update and delete.
        assertEquals(1, count(first));
        ContentValues rename = new ContentValues();
        rename.put("name", "Renamed");
        // The selection names row One, yet the id URI renames row Two and the count is 1.
        assertEquals(1, mResolver.update(second, rename, "name=?", new String[] {"One"}));
        Cursor c = mResolver.query(second, null, null, null, null);
        c.moveToFirst();
        assertEquals("Renamed", c.getString(c.getColumnIndexOrThrow("name")));
        c.close();
        // Likewise the delete removes One although the selection names Renamed, leaving one row.
        assertEquals(1, mResolver.delete(first, "name=?", new String[] {"Renamed"}));
        assertEquals(1, count(AccessoryProvider.ACCESSORY_URI));

        try {
            // Inserting into an id URI is refused with IllegalArgumentException.
            mResolver.insert(second, new ContentValues());
            fail("insert on an id URI");
        } catch (IllegalArgumentException expected) {
        }
        // A path the provider does not match is refused on query too.
        Uri unknown = Uri.parse("content://" + AccessoryProvider.AUTHORITY + "/other");
        try {
            mResolver.query(unknown, null, null, null, null);
            fail("unknown table");
        } catch (IllegalArgumentException expected) {
        }
        // "/#" takes numbers only.
        try {
            mResolver.getType(Uri.withAppendedPath(AccessoryProvider.ACCESSORY_URI, "abc"));
            fail("non-numeric id");
        } catch (IllegalArgumentException expected) {
        }
        // A row that breaks NOT NULL is refused without a URI.
        assertNull(mResolver.insert(AccessoryProvider.BT_DATA_URI, new ContentValues()));
    }

    /**
     * The provider's open database is closed first, through the local provider instance, so the
     * file can be deleted and recreated. The returned database is left open for the caller to
     * build tables in and close before the provider reopens it.
     */
    private SQLiteDatabase oldDatabase(int version) {
        ContentProviderClient client =
                mResolver.acquireContentProviderClient(AccessoryProvider.AUTHORITY);
        ((AccessoryProvider) client.getLocalContentProvider()).closeDB();
        client.close();
        mContext.deleteDatabase("asf.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                mContext.getDatabasePath("asf.db"), null);
        db.setVersion(version);
        return db;
    }

    @Test
    public void upgradeStepsKeepTheRows() {
        SQLiteDatabase db = oldDatabase(3);
        // A version 3 schema with one accessory and one feature row; the upgrade must carry both
        // through the later steps.
        db.execSQL("CREATE TABLE accessories (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT NOT NULL, user_defined_name TEXT, icon_url TEXT,"
                + "bearer_type INTEGER NOT NULL DEFAULT 0, removable INTEGER NOT NULL DEFAULT 0,"
                + "type INTEGER NOT NULL DEFAULT 0, connected INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE features (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "accessory_id INTEGER, type INTEGER, package_name TEXT, class_name TEXT,"
                + "intent TEXT, companion_name TEXT, companion_pkg TEXT, app_selection INTEGER,"
                + "enabled INTEGER, modified_by_user INTEGER)");
        db.execSQL("INSERT INTO accessories (name, bearer_type) VALUES ('Old', 1)");
        db.execSQL("INSERT INTO features (accessory_id, type, intent, app_selection, enabled,"
                + " modified_by_user) VALUES (1, 2, 'a.KEY', 0, 1, 0)");
        db.close();
        // Set before the upgrade to show a stepwise upgrade leaves the preload preferences alone.
        mContext.getSharedPreferences("preload_prefs", 0).edit().putBoolean("kept", true).commit();

        Cursor c = mResolver.query(AccessoryProvider.ACCESSORY_URI, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Old", c.getString(c.getColumnIndexOrThrow("name")));
        // Columns added by later versions read as 0 for the old row.
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("education_level")));
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("user_defined_name_changed")));
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("notify_external")));
        c.close();
        assertEquals(1, count(AccessoryProvider.FEATURE_URI));
        // The NFC data table exists after the upgrade but is empty.
        assertEquals(0, count(AccessoryProvider.NFC_DATA_URI));
        assertTrue(mContext.getSharedPreferences("preload_prefs", 0).getBoolean("kept", false));
    }

    @Test
    public void aFailedUpgradeStepKeepsTheOldVersionAndRows() {
        SQLiteDatabase db = oldDatabase(7);
        db.execSQL("CREATE TABLE accessories (_id INTEGER PRIMARY KEY, name TEXT)");
        // One column short of the version 8 feature table, so its copy step fails.
        db.execSQL("CREATE TABLE features (_id INTEGER PRIMARY KEY, accessory_id INTEGER,"
                + " type INTEGER, intent TEXT)");
        db.execSQL("INSERT INTO features (accessory_id, type, intent) VALUES (1, 2, 'a.KEY')");
        db.close();

        // The failed step surfaces as an SQLiteException on the first query instead of the
        // database being opened.
        try {
            count(AccessoryProvider.FEATURE_URI);
            fail("the failed upgrade was taken as done");
        } catch (SQLiteException expected) {
        }
        // Opened read-only outside the provider to inspect the file. The test expects version 7
        // and the old feature row, so the failed step was rolled back.
        db = SQLiteDatabase.openDatabase(mContext.getDatabasePath("asf.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        assertEquals(7, db.getVersion());
        Cursor c = db.rawQuery("SELECT intent FROM features", null);
        assertTrue(c.moveToFirst());
        assertEquals("a.KEY", c.getString(0));
        c.close();
        db.close();
    }

    @Test
    public void anUnsupportedVersionIsRebuiltAndClearsThePreloadFlags() {
        // Version 2 is taken as too old to upgrade: the old table and its row go, the new tables
        // are created empty, and the preload flag is removed.
        SQLiteDatabase db = oldDatabase(2);
        db.execSQL("CREATE TABLE accessories (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("INSERT INTO accessories (name) VALUES ('Ancient')");
        db.close();
        mContext.getSharedPreferences("preload_prefs", 0).edit().putBoolean("done", true).commit();

        assertEquals(0, count(AccessoryProvider.ACCESSORY_URI));
        assertEquals(0, count(AccessoryProvider.NFC_DATA_URI));
        assertFalse(mContext.getSharedPreferences("preload_prefs", 0).contains("done"));
    }
}
