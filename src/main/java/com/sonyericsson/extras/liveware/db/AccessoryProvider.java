/*
 * Exposes a SQLite database of accessories and their feature, USB, Bluetooth and NFC records as an
 * Android content provider. Each public entry point resolves the URI through sUriMatcher with
 * getTable and isIdUri, turns an id URI into an _id filter, runs the SQL on the database from the
 * shared DatabaseHelper, and notifies observers of the URI after inserts, updates and deletes.
 * applyBatch wraps the base class's per-operation dispatch in one transaction so a batch commits
 * or rolls back as a whole. DatabaseHelper creates the five tables, migrates schemas step by step,
 * and wipes everything on a downgrade or an unsupported old version.
 */
package com.sonyericsson.extras.liveware.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.test.IsolatedContext;

import com.sonyericsson.extras.liveware.utils.Dbg;

import java.util.ArrayList;

/**
 * ContentProvider for accessories and their data.
 */
public class AccessoryProvider extends ContentProvider {

    /**
     * Schema version passed to SQLiteOpenHelper; raising it runs onUpgrade once for each version
     * step in between, so each new value needs a matching case there or it falls into the
     * wipe-and-recreate default.
     */
    private static final int DATABASE_VERSION = 8;

    /**
     * Match codes returned by sUriMatcher: each odd value stands for a whole table and the even
     * value after it for one row of that table addressed by _id.
     */
    private static final int ACCESSORIES = 1;

    private static final int ACCESSORIES_ID = 2;

    private static final int FEATURES = 3;

    private static final int FEATURES_ID = 4;

    private static final int USB_DATA = 5;

    private static final int USB_DATA_ID = 6;

    private static final int BT_DATA = 7;

    private static final int BT_DATA_ID = 8;

    private static final int NFC_DATA = 9;

    private static final int NFC_DATA_ID = 10;

    /**
     * Every URI constant and every sUriMatcher pattern is built on this authority, so a URI with
     * any other authority gets no match and getTable and getType reject it.
     */
    public static final String AUTHORITY = "com.sonyericsson.extras.liveware.db";

    private static final String DATABASE_NAME = "asf.db";

    public static final String ACCESSORY_TABLE_NAME = "accessories";

    public static final String FEATURE_TABLE_NAME = "features";

    public static final String USB_DATA_TABLE_NAME = "usb_data";

    public static final String BT_DATA_TABLE_NAME = "bt_data";

    public static final String NFC_DATA_TABLE_NAME = "nfc_data";

    // Fields related to accessory table.
    public static final String ACCESSORY_NAME_COLUMN =
            "name";

    public static final String ACCESSORY_USER_DEFINED_NAME_COLUMN =
        "user_defined_name";

    public static final String ACCESSORY_ICON_URL_COLUMN =
            "icon_url";

    public static final String ACCESSORY_BEARER_TYPE_COLUMN =
            "bearer_type";

    public static final String ACCESSORY_REMOVABLE_COLUMN =
            "removable";

    public static final String ACCESSORY_TYPE_COLUMN =
            "type";

    public static final String ACCESSORY_CONNECTED_COLUMN =
            "connected";

    public static final String ACCESSORY_EDUCATION_LEVEL_COLUMN =
            "education_level";

    public static final String ACCESSORY_USER_DEFINED_NAME_CHANGED_COLUMN =
            "user_defined_name_changed";

    public static final String ACCESSORY_NOTIFY_EXTERNAL_COLUMN =
            "notify_external";

    // Fields related to feature table.
    public static final String ID_COLUMN = "_id";

    public static final String FEATURE_COMPANION_PKG_COLUMN = "companion_pkg";

    public static final String FEATURE_COMPANION_NAME_COLUMN = "companion_name";

    public static final String FEATURE_PACKAGE_NAME_COLUMN = "package_name";

    public static final String FEATURE_CLASS_NAME_COLUMN = "class_name";

    public static final String FEATURE_TYPE_COLUMN = "type";

    /**
     * Joins a feature row to an accessory row by value only; the schema declares no foreign key,
     * so deleting an accessory does not delete its features.
     */
    public static final String FEATURE_ACCESSORY_ID_COLUMN = "accessory_id";

    public static final String FEATURE_INTENT_COLUMN = "intent";

    public static final String FEATURE_ENABLED_COLUMN = "enabled";

    public static final String FEATURE_MODIFIED_BY_USER_COLUMN = "modified_by_user";

    public static final String FEATURE_APPSELECTION_COLUMN = "app_selection";

    // Fields related to usb data table.
    public static final String USB_DATA_ACCESSORY_ID_COLUMN = "accessory_id";

    public static final String USB_DATA_VID_COLUMN = "vid";

    public static final String USB_DATA_PID_COLUMN = "pid";

    public static final String USB_DATA_SERIAL_COLUMN = "serial";

    public static final String USB_DATA_CAPABILITIES_COLUMN = "capabilities";

    // Fields related to bt data table.
    public static final String BT_DATA_ACCESSORY_ID_COLUMN = "accessory_id";

    public static final String BT_DATA_ADDRESS_COLUMN = "address";

    // Fields related to nfc data table.
    public static final String NFC_DATA_ACCESSORY_ID_COLUMN = "accessory_id";

    public static final String NFC_DATA_PRODUCT_ID_COLUMN = "product_id";

    public static final Uri ACCESSORY_URI =
        Uri.parse("content://" + AUTHORITY + "/" + ACCESSORY_TABLE_NAME);

    public static final Uri FEATURE_URI =
        Uri.parse("content://" + AUTHORITY + "/" + FEATURE_TABLE_NAME);

    public static final Uri USB_DATA_URI =
        Uri.parse("content://" + AUTHORITY + "/" + USB_DATA_TABLE_NAME);

    public static final Uri BT_DATA_URI =
        Uri.parse("content://" + AUTHORITY + "/" + BT_DATA_TABLE_NAME);

    public static final Uri NFC_DATA_URI =
        Uri.parse("content://" + AUTHORITY + "/" + NFC_DATA_TABLE_NAME);

    private SQLiteOpenHelper mOpenHelper;

    /**
     * Filled once in the static block below; a URI that fits no registered pattern yields
     * UriMatcher.NO_MATCH, which every switch in this class sends to its default branch.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * getType returns the vnd.android.cursor.dir form for table codes and the
     * vnd.android.cursor.item form for id codes.
     */
    public static final String CONTENT_ITEM_TYPE_ACCESSORIES = "vnd.android.cursor.item/"
            + "vnd.semc.accessories";

    public static final String CONTENT_TYPE_ACCESSORIES = "vnd.android.cursor.dir/"
            + "vnd.semc.accessories";

    public static final String CONTENT_ITEM_TYPE_ACCESSORIES_FEATURES = "vnd.android.cursor.item/"
            + "vnd.semc.accessories.features";

    public static final String CONTENT_TYPE_ACCESSORIES_FEATURES = "vnd.android.cursor.dir/"
            + "vnd.semc.accessories.features";

    public static final String CONTENT_ITEM_TYPE_ACCESSORIES_USB_DATA = "vnd.android.cursor.item/"
            + "vnd.semc.accessories.usbdata";

    public static final String CONTENT_TYPE_ACCESSORIES_USB_DATA = "vnd.android.cursor.dir/"
            + "vnd.semc.accessory.usbdata";

    public static final String CONTENT_ITEM_TYPE_ACCESSORIES_BT_DATA = "vnd.android.cursor.item/"
            + "vnd.semc.accessories.btdata";

    public static final String CONTENT_TYPE_ACCESSORIES_BT_DATA = "vnd.android.cursor.dir/"
            + "vnd.semc.accessory.btdata";

    public static final String CONTENT_ITEM_TYPE_ACCESSORIES_NFC_DATA = "vnd.android.cursor.item/"
            + "vnd.semc.accessories.nfcdata";

    public static final String CONTENT_TYPE_ACCESSORIES_NFC_DATA = "vnd.android.cursor.dir/"
            + "vnd.semc.accessory.nfcdata";

    static {
        // Accessory table definitions.
        sUriMatcher.addURI(AUTHORITY, ACCESSORY_TABLE_NAME, ACCESSORIES);
        // The "#" wildcard matches only a numeric segment, so accessories/abc gets no match while
        // accessories/7 yields ACCESSORIES_ID; that is why ContentUris.parseId can parse the id
        // later without failing.
        sUriMatcher.addURI(AUTHORITY, ACCESSORY_TABLE_NAME + "/#", ACCESSORIES_ID);
        // Feature table definitions.
        sUriMatcher.addURI(AUTHORITY, FEATURE_TABLE_NAME, FEATURES);
        sUriMatcher.addURI(AUTHORITY, FEATURE_TABLE_NAME + "/#", FEATURES_ID);
        // USB data table definitions.
        sUriMatcher.addURI(AUTHORITY, USB_DATA_TABLE_NAME, USB_DATA);
        sUriMatcher.addURI(AUTHORITY, USB_DATA_TABLE_NAME + "/#", USB_DATA_ID);
        // BT data table definitions.
        sUriMatcher.addURI(AUTHORITY, BT_DATA_TABLE_NAME, BT_DATA);
        sUriMatcher.addURI(AUTHORITY, BT_DATA_TABLE_NAME + "/#", BT_DATA_ID);
        // NFC data table definitions.
        sUriMatcher.addURI(AUTHORITY, NFC_DATA_TABLE_NAME, NFC_DATA);
        sUriMatcher.addURI(AUTHORITY, NFC_DATA_TABLE_NAME + "/#", NFC_DATA_ID);
    }

    /**
     * The base applyBatch calls insert, update or delete on this provider for each operation, and
     * each of those calls getWritableDatabase, which returns the same cached database, so all of
     * them join the transaction opened here.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        // Use the writable database instance for the transaction.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // Opened before any operation runs, so an exception from any operation leaves every
        // earlier write of the batch uncommitted.
        db.beginTransaction();
        try {
            // Apply the operations as a transaction.
            ContentProviderResult[] rs = super.applyBatch(operations);
            // Reached only if every operation succeeded; without it endTransaction rolls back the
            // whole batch.
            db.setTransactionSuccessful();
            return rs;
        } catch (OperationApplicationException e) {
            // Rethrown unchanged; the finally block still ends the transaction without marking it
            // successful, so the batch is rolled back before the caller sees the exception.
            throw e;
        } finally {
            // Commits when setTransactionSuccessful ran, otherwise rolls back; runtime exceptions
            // from an operation also reach this point and roll back.
            db.endTransaction();
        }
    }

    /**
     * Deletes rows from the table the URI names and returns how many went; an unknown URI throws
     * IllegalArgumentException from getTable before anything is deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String table = getTable(uri);

        if (isIdUri(uri)) {
            long id = ContentUris.parseId(uri);
            // For an id URI the caller's selection and arguments are discarded, not combined:
            // deleting features/12 with selection "enabled=0" runs "_id=12" alone.
            selection = ID_COLUMN + "=" + id;
            selectionArgs = null;
        }

        // Observers of this URI are notified after the delete runs, even when no row matches.
        int count = db.delete(table, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Maps each match code to its MIME type; an unknown URI throws instead of returning null.
        int match = sUriMatcher.match(uri);
        switch (match) {
            case ACCESSORIES:
                return CONTENT_TYPE_ACCESSORIES;
            case ACCESSORIES_ID:
                return CONTENT_ITEM_TYPE_ACCESSORIES;
            case FEATURES:
                return CONTENT_TYPE_ACCESSORIES_FEATURES;
            case FEATURES_ID:
                return CONTENT_ITEM_TYPE_ACCESSORIES_FEATURES;
            case USB_DATA:
                return CONTENT_TYPE_ACCESSORIES_USB_DATA;
            case USB_DATA_ID:
                return CONTENT_ITEM_TYPE_ACCESSORIES_USB_DATA;
            case BT_DATA:
                return CONTENT_TYPE_ACCESSORIES_BT_DATA;
            case BT_DATA_ID:
                return CONTENT_ITEM_TYPE_ACCESSORIES_BT_DATA;
            case NFC_DATA:
                return CONTENT_TYPE_ACCESSORIES_NFC_DATA;
            case NFC_DATA_ID:
                return CONTENT_ITEM_TYPE_ACCESSORIES_NFC_DATA;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Checked before getTable because isIdUri returns false rather than throwing for unknown
        // URIs, leaving getTable to reject those.
        if (isIdUri(uri)) {
            throw new IllegalArgumentException("Illegal id URI for insert: " + uri);
        }
        String table = getTable(uri);

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // SQLiteDatabase.insert reports failures such as a missing NOT NULL value (name in
        // accessories, intent in features) by returning -1 rather than throwing.
        long rowId = db.insert(table, null, values);
        if (rowId == -1) {
            Dbg.e("Failure to insert in table " + uri);
            // Callers get null instead of a URI when the row was not written, and no change
            // notification is sent.
            return null;
        }
        // The new row's URI joins the collection URI and the row id, e.g. inserting into features
        // with row id 12 returns .../features/12.
        Uri insertUri = ContentUris.withAppendedId(uri, rowId);

        // Notify listeners.
        getContext().getContentResolver().notifyChange(uri, null);

        return insertUri;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; SQLiteOpenHelper opens or creates the database file lazily on
        // the first getWritableDatabase call, so schema creation and upgrades run on the first
        // query or write.
        Context context = getContext();
        mOpenHelper = new DatabaseHelper(context);
        // True tells the framework the provider loaded; database errors surface later from the
        // first operation.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        String table = getTable(uri);

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);

        if (isIdUri(uri)) {
            // Unlike delete and update, the id filter is ANDed with the caller's selection by the
            // query builder, so features/12 with selection "enabled=1" returns row 12 only if it
            // is enabled.
            qb.appendWhere(ID_COLUMN + "=" + ContentUris.parseId(uri));
        }

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Registers the cursor for change notifications on the requested URI, so it learns of the
        // notifyChange calls made by insert, update and delete.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed; an unknown URI throws IllegalArgumentException
        // before the database is touched.
        String table = getTable(uri);

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int updatedRows;

        if (isIdUri(uri)) {
            long id = ContentUris.parseId(uri);
            // As in delete, the caller's selection is replaced rather than combined, so an id URI
            // always updates at most that single row.
            selection = ID_COLUMN + "=" + id;
            selectionArgs = null;
        }

        updatedRows = db.update(table, values, selection, selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);

        return updatedRows;
    }

    /**
     * True only for the five "/#" row patterns; collection URIs and unmatched URIs both give
     * false.
     */
    private boolean isIdUri(Uri uri) {

        switch (sUriMatcher.match(uri)) {
            case ACCESSORIES_ID:
                return true;
            case FEATURES_ID:
                return true;
            case USB_DATA_ID:
                return true;
            case BT_DATA_ID:
                return true;
            case NFC_DATA_ID:
                return true;
            default:
                return false;
        }
    }

    /**
     * Both the collection code and the row code of a table map to the same table name; the only
     * exception path for an unmatched URI in insert, delete, update and query is here.
     */
    private String getTable(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case ACCESSORIES:
                return ACCESSORY_TABLE_NAME;
            case ACCESSORIES_ID:
                return ACCESSORY_TABLE_NAME;
            case FEATURES:
                return FEATURE_TABLE_NAME;
            case FEATURES_ID:
                return FEATURE_TABLE_NAME;
            case USB_DATA:
                return USB_DATA_TABLE_NAME;
            case USB_DATA_ID:
                return USB_DATA_TABLE_NAME;
            case BT_DATA:
                return BT_DATA_TABLE_NAME;
            case BT_DATA_ID:
                return BT_DATA_TABLE_NAME;
            case NFC_DATA:
                return NFC_DATA_TABLE_NAME;
            case NFC_DATA_ID:
                return NFC_DATA_TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Owns the single database file asf.db at DATABASE_VERSION and is held by the provider as
     * mOpenHelper.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Kept only so the upgrade path can clear the preload_prefs shared preferences.
         */
        Context mCtx;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mCtx = context;
        }

        /**
         * Runs only when the database file does not exist yet, and again from onUpgrade's default
         * branch and onDowngrade after they drop all tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            // Creating required tables.

            createAccessoryTable(db);
            createFeatureTable(db);
            createUsbDataTable(db);
            createBtDataTable(db);
            createNfcDataTable(db);
        }

        /**
         * Each create method uses IF NOT EXISTS, so calling it when the table is already there
         * leaves existing rows untouched.
         */
        private void createBtDataTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE  IF NOT EXISTS " + BT_DATA_TABLE_NAME + " ("
                    + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + BT_DATA_ACCESSORY_ID_COLUMN + " INTEGER NOT NULL DEFAULT 0,"
                    + BT_DATA_ADDRESS_COLUMN + " TEXT NOT NULL" + ");");

        }

        /**
         * All four descriptive columns are TEXT NOT NULL, so a USB row inserted without vid, pid,
         * serial or capabilities makes insert return -1.
         */
        private void createUsbDataTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE  IF NOT EXISTS " + USB_DATA_TABLE_NAME + " ("
                    + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + USB_DATA_ACCESSORY_ID_COLUMN + " INTEGER NOT NULL DEFAULT 0,"
                    + USB_DATA_VID_COLUMN + " TEXT NOT NULL,"
                    + USB_DATA_PID_COLUMN + " TEXT NOT NULL,"
                    + USB_DATA_SERIAL_COLUMN + " TEXT NOT NULL,"
                    + USB_DATA_CAPABILITIES_COLUMN + " TEXT NOT NULL" + ");");
        }

        private void createNfcDataTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE  IF NOT EXISTS " + NFC_DATA_TABLE_NAME + " ("
                    + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + NFC_DATA_ACCESSORY_ID_COLUMN + " INTEGER NOT NULL DEFAULT 0,"
                    + NFC_DATA_PRODUCT_ID_COLUMN + " TEXT NOT NULL" + ");");
        }

        /**
         * The two CHECK clauses limit enabled to 0, 1 or 2 and modified_by_user to 0 or 1; a value
         * outside them makes insert fail and update throw.
         */
        private void createFeatureTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE  IF NOT EXISTS " + FEATURE_TABLE_NAME + " ("
                    + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + FEATURE_ACCESSORY_ID_COLUMN + " INTEGER NOT NULL DEFAULT 0,"
                    + FEATURE_TYPE_COLUMN + " INTEGER NOT NULL DEFAULT 0,"
                    + FEATURE_PACKAGE_NAME_COLUMN + " TEXT,"
                    + FEATURE_CLASS_NAME_COLUMN + " TEXT,"
                    + FEATURE_INTENT_COLUMN + " TEXT NOT NULL,"
                    + FEATURE_COMPANION_NAME_COLUMN + " TEXT,"
                    + FEATURE_COMPANION_PKG_COLUMN + " TEXT,"
                    + FEATURE_APPSELECTION_COLUMN + " INTEGER NOT NULL DEFAULT 0,"
                    + FEATURE_ENABLED_COLUMN + " INTEGER NOT NULL DEFAULT 1,"
                    + FEATURE_MODIFIED_BY_USER_COLUMN
                    + " INTEGER NOT NULL DEFAULT 0 CHECK ("
                    + FEATURE_ENABLED_COLUMN + " IN ( 0, 1, 2)), "
                    + "CHECK (" + FEATURE_MODIFIED_BY_USER_COLUMN + " IN ( 0, 1))" + ");");
        }

        /**
         * connected and removable are limited to 0 or 1 by CHECK clauses; name is the only column
         * without a default that must be supplied.
         */
        private void createAccessoryTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE  IF NOT EXISTS " + ACCESSORY_TABLE_NAME + " ("
                    + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + ACCESSORY_NAME_COLUMN + " TEXT NOT NULL,"
                    + ACCESSORY_USER_DEFINED_NAME_COLUMN + " TEXT,"
                    + ACCESSORY_ICON_URL_COLUMN + " TEXT,"
                    + ACCESSORY_BEARER_TYPE_COLUMN + " INTEGER NOT NULL DEFAULT 0,"
                    + ACCESSORY_REMOVABLE_COLUMN + " INTEGER NOT NULL DEFAULT 0,"
                    + ACCESSORY_TYPE_COLUMN + " INTEGER NOT NULL DEFAULT 0,"
                    + ACCESSORY_CONNECTED_COLUMN + " INTEGER NOT NULL DEFAULT 0,"
                    + ACCESSORY_EDUCATION_LEVEL_COLUMN + " INTEGER NOT NULL DEFAULT 0, "
                    + ACCESSORY_USER_DEFINED_NAME_CHANGED_COLUMN
                    + " INTEGER NOT NULL DEFAULT 0, "
                    + ACCESSORY_NOTIFY_EXTERNAL_COLUMN
                    + " INTEGER DEFAULT 0 CHECK ("
                    + ACCESSORY_CONNECTED_COLUMN + " IN ( 0, 1)), "
                    + "CHECK (" + ACCESSORY_REMOVABLE_COLUMN + " IN ( 0, 1))" + ");");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Applies one migration step per intermediate version, in ascending order: upgrading
            // from 3 to 8 runs the cases 4, 5, 6, 7 and 8 in turn.
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                // A failing step is printed and thrown on, so the helper rolls the upgrade back and
                // keeps the old version.
                try {
                    switch (i) {
                        // Versions before 4 had no NFC table; IF NOT EXISTS keeps this step
                        // harmless if one is already there.
                        case 4:
                            //create new table nfc data
                            createNfcDataTable(db);
                            break;
                        // SQLite allows ADD COLUMN with NOT NULL only when a non-null default is
                        // given; existing accessory rows get 0.
                        case 5:
                            //add education level column to accessories
                            db.execSQL("ALTER TABLE " + ACCESSORY_TABLE_NAME + " ADD COLUMN "
                                    + ACCESSORY_EDUCATION_LEVEL_COLUMN
                                    + " INTEGER NOT NULL DEFAULT 0");
                            break;
                        case 6:
                            //add user defined name changed column to accessories
                            db.execSQL("ALTER TABLE " + ACCESSORY_TABLE_NAME + " ADD COLUMN "
                                    + ACCESSORY_USER_DEFINED_NAME_CHANGED_COLUMN
                                    + " INTEGER NOT NULL DEFAULT 0");
                            break;
                        case 7:
                            //add notify external column to accessories
                            db.execSQL("ALTER TABLE " + ACCESSORY_TABLE_NAME + " ADD COLUMN "
                                    + ACCESSORY_NOTIFY_EXTERNAL_COLUMN
                                    + " INTEGER NOT NULL DEFAULT 0");
                            break;
                        case 8:
                            // Rebuild the feature table with the current schema, keeping its rows.
                            db.execSQL("ALTER TABLE " + FEATURE_TABLE_NAME
                                    + " RENAME TO " + FEATURE_TABLE_NAME + "_temp");
                            createFeatureTable(db);
                            // SELECT * copies columns by position, so this works only while the
                            // old and new feature tables have the same number of columns in the
                            // same order; _id values are copied too, so row URIs stay valid.
                            db.execSQL("INSERT INTO " + FEATURE_TABLE_NAME + " SELECT * FROM "
                                    + FEATURE_TABLE_NAME +  "_temp");
                            db.execSQL("DROP TABLE IF EXISTS " + FEATURE_TABLE_NAME + "_temp");
                            break;
                        // Reached when the loop starts below 4, that is, for an old version of 1
                        // or 2 (i = 2 or 3), and for any step above 8.
                        default:
                            // unsupported db version, replace db by deleting and creating a new
                            db.execSQL("DROP TABLE IF EXISTS " + ACCESSORY_TABLE_NAME);
                            db.execSQL("DROP TABLE IF EXISTS " + FEATURE_TABLE_NAME);
                            db.execSQL("DROP TABLE IF EXISTS " + USB_DATA_TABLE_NAME);
                            db.execSQL("DROP TABLE IF EXISTS " + BT_DATA_TABLE_NAME);
                            db.execSQL("DROP TABLE IF EXISTS " + NFC_DATA_TABLE_NAME);
                            onCreate(db);

                            // Clear the preload preferences
                            if (!IsolatedContext.class.isInstance(mCtx)) {
                                SharedPreferences sp = mCtx.getSharedPreferences(
                                        "preload_prefs", Context.MODE_PRIVATE);
                                // commit writes synchronously, so the cleared preferences are on
                                // disk before the upgrade continues.
                                sp.edit().clear().commit();
                            }
                            // Stops the loop because onCreate has already built the current
                            // schema; running cases 4 to 8 afterwards would re-add existing
                            // columns and fail.
                            return;
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    throw e;
                }
            }

        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any move to a lower version takes this path, whatever the two version numbers are.
            if (Dbg.d()) {
                Dbg.d("Downgrade, reinstall of first version - drop all tables.");
            }
            // Wipe all data and create new db.
            db.execSQL("DROP TABLE IF EXISTS " + ACCESSORY_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + FEATURE_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + USB_DATA_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + BT_DATA_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + NFC_DATA_TABLE_NAME);
            onCreate(db);
        }

    }

    /**
     * Close the instance of the database.
     */
    public void closeDB() {
        // Closes the helper's open database; the next provider operation calls
        // getWritableDatabase, which opens it again.
        mOpenHelper.close();
    }

}
