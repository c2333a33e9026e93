/*
 * Keeps one manager per context that stores accessories, their features and their optional USB,
 * Bluetooth and NFC records in a content provider, and hands out cached Accessory objects. Every
 * write builds a list of ContentProviderOperations and applies it as one batch; inserts use back
 * references so child rows receive the new accessory's id, and the batch results are read back in
 * order to assign ids. Reads query the accessory table, then fill in features and bearer data for
 * each row, and reuse instances from a weak map keyed by id. Listeners are wrapped in handlers
 * attached to one shared DbObserver, which is registered with the resolver only while at least one
 * listener exists. The public methods, apart from getInstance and testClearListeners, are
 * synchronized on the instance.
 */
package com.sonyericsson.extras.liveware.accessory;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.sonyericsson.extras.liveware.db.AccessoryProvider;
import com.sonyericsson.extras.liveware.db.DbObserver;
import com.sonyericsson.extras.liveware.utils.Dbg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * This is a Singleton. Only one instance is allowed per application
 */
public class AccessoryManager {

    /**
     * Keyed by the context after getInstance has swapped in the application context, so callers
     * passing different components of one application share an instance. Nothing in this class
     * removes entries, so each key context stays referenced by this static map.
     */
    private static Map<Context, AccessoryManager> sInstanceMap = new HashMap<Context, AccessoryManager>();

    private ContentResolver mResolver;

    private Context mContext;

    // mObserver will fire whenever there is a change in the db for
    // feature/accessory.
    private DbObserver mObserver = null;

    /**
     * Each registered listener maps to the DbHandler that mObserver calls. The map's size going
     * from 0 to 1, or from 1 to 0, decides whether the observer is registered with the resolver.
     */
    private Map<AccessoryChangeListener, DbHandler> mListenerMap = null;

    /**
     * A map between {@link Accessory} instances and their internal (primary
     * key) ids.
     */
    private Map<Integer, Accessory> mAccessoryMap = new WeakHashMap<Integer, Accessory>();

    /**
     * Private, so instances only come from getInstance. The listener map starts empty and
     * mObserver stays null until the first registration.
     */
    private AccessoryManager(Context context) {
        mContext = context;
        mResolver = mContext.getContentResolver();
        mListenerMap = new HashMap<AccessoryChangeListener, DbHandler>();
    }

    /**
     * Integer encodings of booleans in the database columns, also passed through args() as
     * selection values.
     */
    private static final int TRUE = 1;
    private static final int FALSE = 0;

    /**
     * Static and synchronized, so two threads cannot each create an instance for the same key. On
     * first use for a key it creates the manager and caches it; later calls with the same key
     * return that cached object.
     */
    public static synchronized AccessoryManager getInstance(Context context) {
        try {
            Context applicationContext = context.getApplicationContext();
              
            // The instanceof check keeps the given context when getApplicationContext returns null
            // or something other than an Application.
            if (applicationContext instanceof Application) {
                context = applicationContext;
            }
        } catch (UnsupportedOperationException uoe) {
            // getApplicationContext is not supported here, keep the given
            // context.
        }
        AccessoryManager instance = sInstanceMap.get(context);
        if (instance == null) {
            instance = new AccessoryManager(context);
            sInstanceMap.put(context, instance);
        }
        return instance;
    }

    /**
     * Insert an accessory into the DB
     * 
     * @return The inserted {@link Accessory}
     */
    public synchronized Accessory addAccessory(String name, String userDefName,
            String iconURL, int bearer, int type, boolean connected,
            boolean removable, boolean notifyExternal, List<Feature> featureList,
            UsbData usbData, BtData btData, NfcData nfcData) {

        if (Dbg.d()) {
            Dbg.d("addAccessory " + name + " " + userDefName);
        }

        // Wraps the single accessory as a one-element batch, so insertion and id assignment share
        // one path; get(0) is its Accessory because results are built in input order.
        AccessoryManager.AccessoryData data = new AccessoryManager.AccessoryData(name, userDefName,
                iconURL, bearer, type, connected, removable, notifyExternal, featureList, usbData,
                btData, nfcData);
        List<AccessoryManager.AccessoryData> list = new ArrayList<AccessoryManager.AccessoryData>();
        list.add(data);
        return addAccessoryBatch(list).get(0);

    }

    /**
     * Appends the insert operations for every accessory to one list, applies them in a single
     * batch, then walks the results to read the new ids back. Failure to apply is rethrown as
     * AccessoryRuntimeException, and a null feature list throws while the list is still being
     * built, before anything is written.
     */
    public synchronized List<Accessory> addAccessoryBatch(List<AccessoryData> accys) {
        ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();

        // Each call appends its operations after those already in the list, so each accessory's
        // back references point at its own accessory insert.
        for (AccessoryData a : accys) {
            prepareAccessoryInsertionOperations(operations,
                    a.name, a.userDefName, a.iconURL, a.bearer, a.type, a.connected,
                    a.removable, a.notifyExternal, a.featureList, a.usbData, a.btData, a.nfcData);
        }

        ContentProviderResult[] results;
        try {
            // Routes the whole batch to the provider registered under this authority; every write
            // in this class uses the same string.
            results = mResolver.applyBatch(
                    "com.sonyericsson.extras.liveware.db", operations);
        } catch (RemoteException e) {
            throw new AccessoryRuntimeException(e);
        } catch (OperationApplicationException e) {
            throw new AccessoryRuntimeException(e);
        }

        List<Accessory> result = new ArrayList<Accessory>();
        // A single iterator is shared by all accessories, so each unwrap call continues from the
        // result where the previous call stopped.
        Iterator<ContentProviderResult> iterator = Arrays.asList(results).iterator();

        for (AccessoryData a : accys) {
            Accessory accy =
                    unwrapAccessoryInsertionOperationResults(iterator,
                            a.name, a.userDefName, a.iconURL, a.bearer, a.type, a.connected,
                            a.removable, a.notifyExternal, a.featureList, a.usbData, a.btData,
                            a.nfcData);
            result.add(accy);
        }

        return result;
    }

    /**
     * Because the selection arguments are non-null, getAccessoriesFromQuery throws
     * AccessoryException when nothing is connected instead of returning an empty list.
     */
    public synchronized List<Accessory> getConnectedAccessories() throws AccessoryException {
        // args(TRUE) yields "1", the stored value of true.
        return getAccessoriesFromQuery("connected=?", args(TRUE));
    }

    /**
     * Get an accessory by id. Goes through the {@link #mAccessoryMap} field.
     * 
     * @param accessoryId The internal id of the accessory
     * @return The corresponding {@link Accessory} instance, or null if the
     *         accessory can't be found.
     */
    public synchronized Accessory getAccessory(int accessoryId) {
        // Cache first; on a miss, the database load also puts the accessory into the cache. An
        // AccessoryException from that load means no row, a missing column, or an accessory with
        // no feature rows, since getFeaturesFromDb throws on zero features. Any of these yields
        // null here.
        Accessory accessory = mAccessoryMap.get(accessoryId);
        if (accessory == null) {
            try {
                accessory = getAccessoryById(accessoryId);
            } catch (AccessoryException ex) {
                if (Dbg.e()) {
                    Dbg.e("Not able to get Accessory or features with accessory id= " +
                            accessoryId, ex);
                }
                accessory = null;
            }
        }
        return accessory;
    }

    /**
     * With null selection arguments an empty table gives an empty list, unlike the filtered
     * queries, which throw when they find no rows.
     */
    public synchronized List<Accessory> getAllAccessories() throws AccessoryException {
        return getAccessoriesFromQuery(null, null);
    }

    public synchronized List<Accessory> getAccessoriesByName(String name) throws AccessoryException {
        // Throws AccessoryException when no accessory has this name.
        return getAccessoriesFromQuery("name=?", args(name));
    }

    public synchronized List<Accessory> getAccessoriesByNameAndBearer(String name, int bearer)
            throws AccessoryException {
        // args turns the int bearer into its decimal string, e.g. args("x", 2) gives {"x", "2"}.
        return getAccessoriesFromQuery("name=? AND bearer_type=?", args(name, bearer));
    }

    public synchronized List<Accessory> getAccessoriesByBearer(int bearer)
            throws AccessoryException {
        return getAccessoriesFromQuery("bearer_type=?", args(bearer));
    }

    public synchronized List<Accessory> getAccessoriesByFeature(int feature)
            throws AccessoryException {
        // Matches feature rows of the given type, then resolves their accessory_id values to
        // accessories.
        return getAccessoriesFromQueryOnOtherTable(AccessoryProvider.FEATURE_URI, "accessory_id",
                "type=?", args(feature));
    }

    public synchronized List<Accessory> getAccessoriesByUsbData(int vid, int pid)
            throws AccessoryException {
        // Matches USB rows on both ids. For example, vid 1 and pid 2 become the arguments {"1",
        // "2"}.
        return getAccessoriesFromQueryOnOtherTable(AccessoryProvider.USB_DATA_URI, "accessory_id",
                "vid=? AND pid=?", args(vid, pid));
    }

    public synchronized List<Accessory> getAccessoriesByBtData(String btAddress)
            throws AccessoryException {
        // Matches the address text exactly as stored in the Bluetooth table.
        return getAccessoriesFromQueryOnOtherTable(AccessoryProvider.BT_DATA_URI, "accessory_id",
                "address=?", args(btAddress));
    }

    /**
     * Selects accessories whose name-changed flag is 0. Nothing in this class writes FALSE back to
     * that column after a change.
     */
    public synchronized List<Accessory> getAccessoriesWithUnmodifiedUserDefNames() throws AccessoryException {
        // args(FALSE) yields "0", the stored value of false.
        return getAccessoriesFromQuery("user_defined_name_changed=?", args(FALSE));
    }

    /**
     * Collects distinct accessory ids from the matching rows of a child table into a set, so an
     * accessory with several matching rows appears once. Each id is then resolved through
     * getAccessory, and ids that fail to load are dropped. The result follows HashSet iteration
     * order, not query order. No matches gives an empty list rather than an exception, while a
     * null cursor throws.
     */
    private List<Accessory> getAccessoriesFromQueryOnOtherTable(Uri table, String accIdField,
            String selection, String[] selectionArgs)
            throws AccessoryException {
        Set<Integer> ids = new HashSet<Integer>();
        List<Accessory> accs = new ArrayList<Accessory>();
        Cursor cursor = mResolver.query(table, null, selection, selectionArgs, null);
        if (cursor == null) {
            if (Dbg.e())
                Dbg.e("Query failed!");
            throw new AccessoryException("No cursor!");
        }
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(accIdField));
                ids.add(id);
            }
            for (int id : ids) {
                // getAccessory is synchronized on this same instance. Every public caller already
                // holds that lock, and Java monitors are reentrant, so this call does not block.
                Accessory acc = getAccessory(id);
                if (acc != null) {
                    accs.add(acc);
                }
            }
            return accs;
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes the accessory row and all its feature rows in one batch. Bearer rows are added to
     * the batch only when a query finds one. On failure it returns false and leaves the cache
     * untouched. On success the cached instance, if still present, is dropped and marked removed
     * so code still holding it can tell. result is never set to false.
     */
    public synchronized boolean removeAccessory(int accessoryId) {
        boolean result = true;

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ops.add(getAccessoryDeleteOperation(accessoryId));
        ops.add(getFeatureDeleteOperation(accessoryId));
        // These existence checks are separate queries run before the batch and are not part of it.
        if (hasBtData(accessoryId)) {
            ops.add(getBtDeleteOperation(accessoryId));
        }
        if (hasUsbData(accessoryId)) {
            ops.add(getUsbDeleteOperation(accessoryId));
        }
        if (hasNfcData(accessoryId)) {
            ops.add(getNfcDeleteOperation(accessoryId));
        }

        try {
            mResolver.applyBatch("com.sonyericsson.extras.liveware.db", ops);
        } catch (Exception e) {
            Dbg.e("Could not remove accessory: " + e.getMessage());
            return false;
        }

        // The WeakHashMap may already have cleared this entry, in which case no instance is
        // flagged as removed.
        Accessory accy = mAccessoryMap.remove(accessoryId);
        if (accy != null) {
            accy.setRemoved(true);
        }

        return result;
    }

    /**
     * Applies the editor's changes in one batch, in this order: the accessory row update, one
     * insert per added feature, deletes for removed features, then the optional Bluetooth delete
     * and update. After success, the new feature ids are handed to the editor and doWriteBack
     * applies the edit to memory. On any exception, abort is called and false is returned.
     */
    public synchronized boolean updateAccessory(Accessory.AccessoryEditor accEd) {
        accEd.ensureEditAllowed();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(getAccessoryUpdateOperation(accEd));
        // Always 0, since the list held one operation. Example: with 2 added and 1 removed
        // feature, indexAccessoryUpdateOperation is 0 and indexLastAdded is 2. Operations 1 and 2
        // are the inserts whose URIs carry the new ids, and operation 3 is the delete.
        final int indexAccessoryUpdateOperation = ops.size() - 1;
        for (Feature f : accEd.getAddedFeatures()) {
            ops.add(getFeatureInsertOnAccyIdOperation(accEd.getId(), f));
        }
        // With no added features this equals indexAccessoryUpdateOperation, so no ids are
        // collected and setIdOnAddedFeatures receives an empty list.
        final int indexLastAdded = ops.size() - 1;
        for (Feature f : accEd.getRemovedFeatures()) {
            ops.add(getFeatureDeleteByIdOperation(f.getId()));
        }
        if (accEd.getRemovedBdAddr()) {
            ops.add(getBtDeleteOperation(accEd.getId()));
        }
        if (accEd.getEditedBdAddr() != null) {
            ops.add(getBtUpdateOperation(accEd.getId(), accEd.getEditedBdAddr()));
        }
        try {
            ContentProviderResult[] resultArray = mResolver.applyBatch(
                    "com.sonyericsson.extras.liveware.db", ops);
            ArrayList<Integer> ids = new ArrayList<Integer>();
            for (int i = 0; i < resultArray.length; i++) {
                // Only results strictly after the accessory update, up to and including the last
                // insert, come from inserts. parseId reads the trailing id segment of each URI,
                // and the ids are collected in the order of getAddedFeatures.
                if (i > indexAccessoryUpdateOperation && i <= indexLastAdded) {
                    ids.add((int) ContentUris.parseId(resultArray[i].uri));
                }
            }
            accEd.setIdOnAddedFeatures(ids);
        } catch (Exception e) {
            Dbg.e("Could not update accessory: " + e.getMessage());
            accEd.abort();
            return false;
        }

        // Do in memory updates only iff we could write to db.
        accEd.doWriteBack();
        return true;
    }

    /**
     * A one-operation batch updating the feature row by its id, with the same abort-or-write-back
     * pattern as updateAccessory.
     */
    public synchronized boolean updateFeature(Feature.FeatureEditor f) {
        f.ensureEditAllowed();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(getFeatureUpdateOperation(f));
        try {
            mResolver.applyBatch(
                    "com.sonyericsson.extras.liveware.db", ops);
        } catch (Exception e) {
            Dbg.e("Could not update feature: " + e.getMessage());
            f.abort();
            return false;
        }

        // Do in memory updates only iff we could write to db.
        f.doWriteBack();
        return true;
    }

    /**
     * Rejects null and already-registered listeners by returning false. The first listener creates
     * a DbObserver and registers it on the accessory and feature URIs, including descendant URIs.
     * Each listener gets its own DbHandler on that shared observer; the USB, Bluetooth and NFC
     * URIs are not observed.
     */
    public synchronized boolean registerAccessoryListener(AccessoryChangeListener listener) {
        boolean result = true;
        if (listener == null || mListenerMap.containsKey(listener)) {
            result = false;
        }
        else {
            if (mListenerMap.size() == 0) {
                mObserver = new DbObserver();
                mResolver.registerContentObserver(AccessoryProvider.ACCESSORY_URI, true, mObserver);
                mResolver.registerContentObserver(AccessoryProvider.FEATURE_URI, true, mObserver);
            }
            // The no-argument Handler constructor binds to the calling thread's Looper, so
            // registration needs a thread with a Looper, and onChange is delivered on that thread.
            DbHandler handler = new DbHandler(listener);
            mObserver.addHandler(handler);
            mListenerMap.put(listener, handler);
        }
        return result;
    }

    /**
     * Returns false for null or unknown listeners. Removing the last listener unregisters the
     * observer from the resolver and drops it, so a later registration creates a fresh one.
     */
    public synchronized boolean unRegisterAccessoryListener(AccessoryChangeListener listener) {
        boolean result = true;
        if (listener == null || !mListenerMap.containsKey(listener)) {
            result = false;
        }
        else {
            DbHandler handler = mListenerMap.remove(listener);
            mObserver.removeHandler(handler);
            if (mListenerMap.size() == 0) {
                mResolver.unregisterContentObserver(mObserver);
                mObserver = null;
            }
        }
        return result;
    }

    // Private methods

    private static String[] args(Object... args) {
        // Converts each argument with String.valueOf, so ints become decimal strings and a null
        // element becomes the text "null".
        String[] result = new String[args.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = String.valueOf(args[i]);
        }
        return result;
    }

    /**
     * Builds the accessory row insert. education_level and user_defined_name_changed are not part
     * of these values.
     */
    private ContentProviderOperation getAccessoryInsertOperation(String name, String userDefName,
            String iconURL, int bearer, int type, boolean connected, boolean removable,
            boolean notifyExternal) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(
                        AccessoryProvider.ACCESSORY_URI);
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("user_defined_name", userDefName);
        cv.put("icon_url", iconURL);
        cv.put("bearer_type", bearer);
        cv.put("type", type);
        // Booleans are stored as 1 or 0, and the reads compare with TRUE, so any other stored
        // value reads as false.
        cv.put("connected", connected ? TRUE : FALSE);
        cv.put("removable", removable ? TRUE : FALSE);
        cv.put("notify_external", notifyExternal ? TRUE : FALSE);
        builder.withValues(cv);
        return builder.build();
    }

    /**
     * Writes only the user-defined name, the connected state and the education level, matched by
     * _id. user_defined_name_changed is written only as TRUE, so this path never clears it.
     */
    private ContentProviderOperation getAccessoryUpdateOperation(Accessory.AccessoryEditor accEd) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(
                        AccessoryProvider.ACCESSORY_URI);
        ContentValues cv = new ContentValues();
        cv.put("user_defined_name", accEd.getUserDefName());
        cv.put("connected", accEd.isConnected() ? TRUE : FALSE);
        cv.put("education_level", accEd.getEducationLevel());
        if (accEd.isUserDefNameChanged())
            cv.put("user_defined_name_changed", TRUE);
        builder.withValues(cv);
        builder.withSelection("_id=?", args(accEd.getId()));
        return builder.build();
    }

    /*
     * Returns a feature insertion builder without any accessory_id value set.
     */
    private ContentProviderOperation.Builder getFeatureInsertOperationBuilder(Feature feature) {
        // Shared by both feature insert paths, which differ only in how accessory_id is supplied.
        // modified_by_user is put as a Boolean here, while the feature update writes TRUE or
        // FALSE.
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(
                        AccessoryProvider.FEATURE_URI);
        ContentValues cv = new ContentValues();
        cv.put("type", feature.getType());
        cv.put("enabled", feature.getState());
        cv.put("app_selection", feature.getAppSelection());
        cv.put("modified_by_user", feature.isModifiedByUser());
        cv.put("package_name", feature.getPackageName());
        cv.put("class_name", feature.getClassName());
        cv.put("intent", feature.getIntent());
        cv.put("companion_name", feature.getCompanionName());
        cv.put("companion_pkg", feature.getCompanionPkg());
        builder.withValues(cv);
        return builder;
    }

    /*
     * Returns a feature insertion operation with the provided accyId set.
     */
    private ContentProviderOperation getFeatureInsertOnAccyIdOperation(int accyId, Feature feature) {
        ContentProviderOperation.Builder builder = getFeatureInsertOperationBuilder(feature);
        // Used by updateAccessory, where the accessory row already exists and its id is known.
        builder.withValue("accessory_id", accyId);
        return builder.build();
    }

    /*
     * Returns a feature insertion operation with the accessory_id set to the
     * result of accessoryOperationIndex
     */
    private ContentProviderOperation getFeatureInsertOnBackReferenceOperation(
            int accessoryOperationIndex, Feature feature) {
        ContentProviderOperation.Builder builder = getFeatureInsertOperationBuilder(feature);
        // withValueBackReference makes the batch take accessory_id from the result of the
        // operation at accessoryOperationIndex, so this insert must come after that accessory
        // insert in the same batch.
        builder.withValueBackReference("accessory_id", accessoryOperationIndex);
        return builder.build();
    }

    /**
     * Updates the user-editable feature columns by the feature's own _id; type, intent and
     * accessory_id are left unchanged.
     */
    private ContentProviderOperation getFeatureUpdateOperation(Feature.FeatureEditor f) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(
                        AccessoryProvider.FEATURE_URI);
        ContentValues cv = new ContentValues();
        cv.put("enabled", f.getState());
        cv.put("class_name", f.getClassName());
        cv.put("companion_name", f.getCompanionName());
        cv.put("companion_pkg", f.getCompanionPkg());
        cv.put("package_name", f.getPackageName());
        cv.put("app_selection", f.getAppSelection());
        cv.put("modified_by_user", f.isModifiedByUser() ? TRUE : FALSE);
        builder.withValues(cv);
        builder.withSelection("_id=?", args(f.getId()));
        return builder.build();
    }

    /**
     * Links the USB row, through a back reference, to the accessory inserted at
     * accessoryOperationIndex in the same batch.
     */
    private ContentProviderOperation getUsbInsertOperation(int accessoryOperationIndex,
            UsbData usbData) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(
                        AccessoryProvider.USB_DATA_URI);
        ContentValues cv = new ContentValues();
        cv.put("vid", usbData.getVid());
        cv.put("pid", usbData.getPid());
        cv.put("serial", usbData.getSerial());
        cv.put("capabilities", usbData.getCapabilities());
        builder.withValues(cv);
        builder.withValueBackReference("accessory_id",
                accessoryOperationIndex);
        return builder.build();
    }

    /**
     * Matches by accessory_id, so every USB row of that accessory is deleted.
     */
    private ContentProviderOperation getUsbDeleteOperation(int accyId) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newDelete(AccessoryProvider.USB_DATA_URI);
        builder.withSelection("accessory_id=?", args(accyId));
        return builder.build();
    }

    /**
     * Links the Bluetooth row, through a back reference, to the accessory inserted earlier in the
     * same batch.
     */
    private ContentProviderOperation getBtInsertOperation(int accessoryOperationIndex, BtData btData) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(
                        AccessoryProvider.BT_DATA_URI);
        ContentValues cv = new ContentValues();
        cv.put("address", btData.getAddress());
        builder.withValues(cv);
        builder.withValueBackReference("accessory_id", accessoryOperationIndex);
        return builder.build();
    }

    /**
     * Rewrites the address on every Bluetooth row of the accessory. The hand-built selection array
     * holds the same value args(accyId) would give.
     */
    private ContentProviderOperation getBtUpdateOperation(int accyId, BtData btData) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(
                        AccessoryProvider.BT_DATA_URI);
        builder.withSelection("accessory_id=?", new String[] {
                String.valueOf(accyId)
        });
        builder.withValue("address", btData.getAddress());
        return builder.build();
    }

    private ContentProviderOperation getBtDeleteOperation(int accyId) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newDelete(AccessoryProvider.BT_DATA_URI);
        builder.withSelection("accessory_id=?", args(accyId));
        return builder.build();
    }

    /**
     * Links the NFC row, through a back reference, to the accessory inserted earlier in the same
     * batch.
     */
    private ContentProviderOperation getNfcInsertOperation(int accessoryOperationIndex,
            NfcData nfcData) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(
                        AccessoryProvider.NFC_DATA_URI);
        ContentValues cv = new ContentValues();
        cv.put("product_id", nfcData.getProductId());
        builder.withValues(cv);
        builder.withValueBackReference("accessory_id",
                accessoryOperationIndex);
        return builder.build();
    }

    private ContentProviderOperation getNfcDeleteOperation(int accyId) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newDelete(AccessoryProvider.NFC_DATA_URI);
        builder.withSelection("accessory_id=?", args(accyId));
        return builder.build();
    }

    /**
     * Deletes by primary key, so at most one accessory row is affected.
     */
    private ContentProviderOperation getAccessoryDeleteOperation(int accyId) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newDelete(AccessoryProvider.ACCESSORY_URI);
        builder.withSelection("_id=?", args(accyId));
        return builder.build();
    }

    private ContentProviderOperation getFeatureDeleteOperation(int accyId) {

        // Deletes every feature row of the accessory, unlike getFeatureDeleteByIdOperation, which
        // targets a single feature.
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newDelete(AccessoryProvider.FEATURE_URI);
        builder.withSelection("accessory_id=?", args(accyId));
        return builder.build();
    }

    /*
     * Returns an operation deleting a single feature by its own id.
     */
    private ContentProviderOperation getFeatureDeleteByIdOperation(int featureId) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newDelete(AccessoryProvider.FEATURE_URI);
        builder.withSelection("_id=?", args(featureId));
        return builder.build();
    }

    private void prepareAccessoryInsertionOperations(ArrayList<ContentProviderOperation> operations,
            String name,
            String userDefName, String iconURL, int bearer, int type, boolean connected,
            boolean removable, boolean notifyExternal, List<Feature> featureList, UsbData usbData,
            BtData btData, NfcData nfcData) {

        // Records the index the accessory insert is about to take; every child insert below
        // back-references it. Example: with 4 operations already queued, firstIndex is 4, and an
        // accessory with 2 features and BtData fills indexes 4 to 7, in the order accessory,
        // feature, feature, Bluetooth.
        int firstIndex = operations.size();
        operations.add(getAccessoryInsertOperation(name,
                userDefName, iconURL, bearer, type, connected, removable, notifyExternal));

        // Runs after the accessory insert has been appended, but the exception leaves before
        // applyBatch, so nothing is written. An empty list passes and adds no feature rows.
        if (featureList == null) {
            throw new AccessoryRuntimeException("Cannot add an accessory without features");
        }
        for (Feature feature : featureList) {
            operations.add(
                    getFeatureInsertOnBackReferenceOperation(firstIndex, feature));
        }
        if (usbData != null) {
            operations.add(
                    getUsbInsertOperation(firstIndex, usbData));
        }
        if (btData != null) {
            operations.add(getBtInsertOperation(firstIndex, btData));
        }
        if (nfcData != null) {
            operations.add(getNfcInsertOperation(firstIndex, nfcData));
        }
    }

    /**
     * Consumes 1 + featureList.size() results: the first result is the accessory insert, whose URI
     * gives the id, then one result per feature. The caller's Feature objects are changed in place
     * to hold their new ids and accessory id. Bearer data objects are attached exactly as passed,
     * nulls included, and the new accessory is cached.
     */
    private Accessory unwrapAccessoryInsertionOperationResults(Iterator<ContentProviderResult> iterator,
            String name,
            String userDefName, String iconURL, int bearer, int type, boolean connected,
            boolean removable, boolean notifyExternal, List<Feature> featureList, UsbData usbData,
            BtData btData, NfcData nfcData) {
        ContentProviderResult accessoryResult = iterator.next();
        int accyId = (int) ContentUris.parseId(accessoryResult.uri);
        Accessory accessory = new Accessory(accyId, name, userDefName, iconURL, bearer, type,
                connected, removable, notifyExternal);

        for (Feature feature : featureList) {
            int featureId = (int) ContentUris.parseId(iterator.next().uri);
            feature.setId(featureId);
            feature.setAccessoryId(accyId);
        }
        accessory.addFeatures(featureList);

        accessory.addUsbData(usbData);
        accessory.addBtData(btData);
        accessory.addNfcData(nfcData);

        mAccessoryMap.put(accyId, accessory);
        return accessory;
    }

    /**
     * Features are required: an exception from getFeaturesFromDb propagates and fails the whole
     * load. Bearer data is optional, and a failed read of it is only reported through Dbg.w. Each
     * has-check is its own query made before the read.
     */
    private void addAccessoryData(Accessory accessory) throws AccessoryException {

        int id = accessory.getId();
        accessory.addFeatures(getFeaturesFromDb(id));

        if (hasBtData(id)) {
            try {
                accessory.addBtData(getBtDataFromDb(id));
            } catch (AccessoryException ex) {
                if (Dbg.w()) {
                    Dbg.w("Not able to get BtData with id= " + id);
                }
            }
        }
        if (hasUsbData(id)) {
            try {
                accessory.addUsbData(getUsbDataFromDb(id));
            } catch (AccessoryException ex) {
                if (Dbg.w()) {
                    Dbg.w("Not able to get UsbData with id= " + id);
                }

            }
        }
        if (hasNfcData(id)) {
            try {
                accessory.addNfcData(getNfcDataFromDb(id));
            } catch (AccessoryException ex) {
                if (Dbg.w()) {
                    Dbg.w("Not able to get NfcData with id= " + id);
                }
            }
        }
    }

    private Accessory getAccessoryById(int accessoryId) throws AccessoryException {
        // If no row matches _id, getAccessoriesFromQuery throws before get(0) runs.
        return getAccessoriesFromQuery("_id=?", args(accessoryId)).get(0);
    }

    /**
     * For each row, reuses the cached instance if there is one and returns it as it stands, not
     * refreshed from the row. Otherwise it builds a new instance from the columns, loads its
     * features and bearer data, and caches it. A missing column raises IllegalArgumentException
     * from getColumnIndexOrThrow, which is rethrown as AccessoryException.
     */
    private List<Accessory> getAccessoriesFromQuery(String selection, String[] selectionArgs)
            throws AccessoryException {
        Cursor cursor = mResolver.query(AccessoryProvider.ACCESSORY_URI, null, selection,
                selectionArgs, null);
        if (cursor == null) {
            throw new AccessoryException("Accessory doesn't exist");
        }
        ArrayList<Accessory> accList = new ArrayList<Accessory>();
        try {
            // Only filtered queries treat zero rows as an error; getAllAccessories passes null
            // arguments and gets an empty list.
            if (selectionArgs != null && cursor.getCount() == 0) {
                throw new AccessoryException("Accessory doesn't exist");
            }
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor
                        .getColumnIndexOrThrow("_id"));
                Accessory accessory = mAccessoryMap.get(id);
                if (accessory == null) {
                    accessory = new Accessory();
                    accessory.setId(id);
                    accessory.setName(cursor.getString(cursor
                            .getColumnIndexOrThrow("name")));
                    accessory.setUserDefinedName(cursor.getString(cursor
                            .getColumnIndexOrThrow("user_defined_name")));
                    accessory.setIcon(cursor.getString(cursor
                            .getColumnIndexOrThrow("icon_url")));
                    accessory.setType((cursor.getInt(cursor
                            .getColumnIndexOrThrow("type"))));
                    accessory.setBearer((cursor.getInt(cursor
                            .getColumnIndexOrThrow("bearer_type"))));
                    // Each boolean column reads as true only when the stored integer equals TRUE,
                    // i.e. 1.
                    accessory.setConnected(cursor.getInt(cursor
                            .getColumnIndexOrThrow("connected")) == TRUE);
                    accessory.setRemovable(cursor.getInt(cursor
                            .getColumnIndexOrThrow("removable")) == TRUE);
                    accessory.setEducationLevel(cursor.getInt(cursor
                            .getColumnIndexOrThrow("education_level")));
                    accessory
                            .setUserDefinedNameChanged(cursor
                                    .getInt(cursor
                                            .getColumnIndexOrThrow(
                                            "user_defined_name_changed"))
                                    ==
                                    TRUE);
                    accessory.setNotifyExternal(cursor.getInt(cursor
                            .getColumnIndexOrThrow("notify_external")) == TRUE);
                    // Runs before caching, so if loading the features throws, this accessory is
                    // not cached and the whole query fails, discarding rows already collected.
                    addAccessoryData(accessory);
                    mAccessoryMap.put(id, accessory);
                }
                accList.add(accessory);
            }
            return accList;
        } catch (IllegalArgumentException e) {
            throw new AccessoryException("Query for this accessory returned no results", e);
        }
        finally {
            cursor.close();
        }
    }

    private List<Feature> getFeaturesFromDb(int accessoryId) throws AccessoryException {
        // The id is an int, so the concatenated clause is always a plain numeric comparison.
        String selectionClause = "accessory_id=" + accessoryId;
        Cursor cursor = mResolver.query(AccessoryProvider.FEATURE_URI, null, selectionClause, null,
                null);
        // Zero feature rows counts as an error, so an accessory without features cannot be loaded
        // through getAccessoriesFromQuery.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            throw new AccessoryException("Feature with Accessory id " + accessoryId +
                    " doesn't exist");
        }
        else {
            List<Feature> features = new ArrayList<Feature>();
            try {
                while (cursor.moveToNext()) {
                    Feature feature = new Feature();
                    feature.setId(cursor.getInt(cursor
                            .getColumnIndexOrThrow("_id")));
                    feature.setAccessoryId(cursor.getInt(cursor
                            .getColumnIndexOrThrow("accessory_id")));
                    feature.setType(cursor.getInt(cursor
                            .getColumnIndexOrThrow("type")));
                    feature.setPackageName(cursor.getString(cursor
                            .getColumnIndexOrThrow("package_name")));
                    feature.setClassName(cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("class_name")));
                    feature.setIntent(cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("intent")));
                    feature.setCompanionName(cursor.getString(cursor
                            .getColumnIndex("companion_name")));
                    feature.setCompanionPkg(cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("companion_pkg")));
                    feature.setAppSelection(cursor.getInt(cursor
                            .getColumnIndex("app_selection")));
                    feature.setState(cursor.getInt(cursor
                            .getColumnIndexOrThrow("enabled")));
                    // Reads true only when the stored integer equals TRUE.
                    feature.setModifiedByUser(cursor
                            .getInt(cursor
                                    .getColumnIndexOrThrow("modified_by_user")) == TRUE);
                    features.add(feature);
                }
                return features;
            } catch (IllegalArgumentException e) {
                throw new AccessoryException(
                        "Query for this feature returned no results, accessory id: " + accessoryId,
                        e);
            } finally {
                cursor.close();
            }
        }
    }

    // Only the first row is read.
    private BtData getBtDataFromDb(int accessoryId) throws AccessoryException {

        // Throws rather than returning null when the cursor is null or empty. Callers check
        // hasBtData first, so this only happens if the row is gone by the time of this second
        // query or the query fails.
        BtData btData = null;
        String selectionClause = "accessory_id=" + accessoryId;
        Cursor cursor = mResolver.query(AccessoryProvider.BT_DATA_URI, null, selectionClause, null,
                null);
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }

            throw new AccessoryException("BtData with Accessory id " + accessoryId +
                    " doesn't exist");
        }
        else {
            try {
                if (cursor.moveToNext()) {
                    btData = new BtData();
                    btData.setAddress(cursor.getString(cursor
                            .getColumnIndexOrThrow("address")));
                }
            } catch (IllegalArgumentException e) {
                throw new AccessoryException(
                        "Query for this btData returned no results, accessory id: " + accessoryId,
                        e);
            } finally {
                cursor.close();
            }
        }
        return btData;
    }

    // Only the first row is read.
    private UsbData getUsbDataFromDb(int accessoryId) throws AccessoryException {

        // Same pattern as the Bluetooth read: it throws when there is no row and otherwise fills
        // the USB data from the first row's four columns.
        UsbData usbData = null;
        String selectionClause = "accessory_id=" + accessoryId;
        Cursor cursor = mResolver.query(AccessoryProvider.USB_DATA_URI, null, selectionClause,
                null, null);
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            throw new AccessoryException("UsbData with Accessory id " + accessoryId +
                    " doesn't exist");
        }
        else {
            try {
                if (cursor.moveToNext()) {
                    usbData = new UsbData();
                    usbData.setVid(cursor.getInt(cursor
                            .getColumnIndexOrThrow("vid")));
                    usbData.setPid(cursor.getInt(cursor
                            .getColumnIndexOrThrow("pid")));
                    usbData.setSerial(cursor.getString(cursor
                            .getColumnIndexOrThrow("serial")));
                    usbData.setCapabilities(cursor.getInt(cursor
                            .getColumnIndexOrThrow("capabilities")));
                }
            } catch (IllegalArgumentException e) {
                throw new AccessoryException(
                        "Query for this usbData returned no results, accessory id: " + accessoryId,
                        e);
            } finally {
                cursor.close();
            }
        }
        return usbData;
    }

    // Only the first row is read.
    private NfcData getNfcDataFromDb(int accessoryId) throws AccessoryException {
        // Same pattern as the other bearer reads: it throws when there is no row and otherwise
        // takes product_id from the first row.
        NfcData nfcData = null;
        String selectionClause = "accessory_id=" + accessoryId;
        Cursor cursor = mResolver.query(AccessoryProvider.NFC_DATA_URI, null, selectionClause,
                null, null);
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            throw new AccessoryException("NfcData with Accessory id " + accessoryId +
                    " doesn't exist");
        }
        else {
            try {
                if (cursor.moveToNext()) {
                    nfcData = new NfcData();
                    nfcData.setProductId(cursor.getString(cursor
                            .getColumnIndexOrThrow("product_id")));
                }
            } catch (IllegalArgumentException e) {
                throw new AccessoryException(
                        "Query for this nfcData returned no results, accessory id: " + accessoryId,
                        e);
            } finally {
                cursor.close();
            }
        }

        return nfcData;
    }

    private boolean hasRow(Uri uri, String where) {

        // True only for a non-null cursor with at least one row. A null cursor counts as no row
        // rather than as an error, unlike the loaders. The where clause is used raw, with no bound
        // arguments.
        boolean result = false;

        Cursor cursor =
                mResolver.query(uri, null, where, null, null);

        try {

            if (cursor != null && cursor.getCount() != 0) {
                result = true;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;

    }

    private boolean hasBtData(int accessoryId) {
        // Decides, in removeAccessory and addAccessoryData, whether the Bluetooth delete or read
        // is included.
        return hasRow(AccessoryProvider.BT_DATA_URI, "accessory_id=" +
                accessoryId);
    }

    private boolean hasUsbData(int accessoryId) {
        // Decides whether the USB delete or read is included.
        return hasRow(AccessoryProvider.USB_DATA_URI, "accessory_id=" +
                accessoryId);
    }

    private boolean hasNfcData(int accessoryId) {
        // Decides whether the NFC delete or read is included.
        return hasRow(AccessoryProvider.NFC_DATA_URI, "accessory_id=" +
                accessoryId);
    }

    public void testClearListeners() {
        // Iterates over a copy of the keys because unRegisterAccessoryListener removes from
        // mListenerMap, and removing while iterating the live key set would throw
        // ConcurrentModificationException. The method itself is not synchronized; each unregister
        // call takes the lock separately.
        Set<AccessoryChangeListener> keySet =
                new HashSet<AccessoryChangeListener>(mListenerMap.keySet());
        for (AccessoryChangeListener acl : keySet) {
            unRegisterAccessoryListener(acl);
        }
    }

    /**
     * Forwards observer messages to one listener on the Looper thread it was created on. Only
     * messages whose what equals DbObserver.MSG_TYPE_SCHEDULE_UPDATE reach onChange; all others
     * are ignored.
     */
    private static class DbHandler extends Handler {

        private final AccessoryChangeListener mListener;

        public DbHandler(AccessoryChangeListener l) {
            mListener = l;
        }

        @Override
        public void handleMessage(Message msg) {
            if (Dbg.v()) {
                Dbg.v("Database change");
            }
            switch (msg.what) {
                // Database change message
                case DbObserver.MSG_TYPE_SCHEDULE_UPDATE:
                    mListener.onChange();
                    break;
            }
        }
    }

    /**
     * Checked exception thrown by the read paths when a query returns a null cursor, no rows, or
     * lacks an expected column.
     */
    public static class AccessoryException extends Exception {

        private static final long serialVersionUID = -5855237710186123602L;

        public AccessoryException() {

        }

        public AccessoryException(String message) {
            super(message);
        }

        public AccessoryException(String message, Throwable t) {
            super(message, t);
        }
    }

    /**
     * Unchecked exception thrown by the insert path when the batch cannot be applied or an
     * accessory has no feature list.
     */
    public static class AccessoryRuntimeException extends RuntimeException {
        private static final long serialVersionUID = 677631832389957006L;

        public AccessoryRuntimeException() {

        }

        public AccessoryRuntimeException(String message) {
            super(message);
        }

        public AccessoryRuntimeException(String message, Throwable t) {
            super(message, t);
        }

        public AccessoryRuntimeException(Throwable t) {
            super(t);
        }
    }

    /**
     * Immutable argument holder for addAccessoryBatch; the outer class reads its private fields
     * directly. featureList is kept by reference, so the Feature objects inside it are the ones
     * that later receive ids during insertion.
     */
    public static class AccessoryData  {

        private final String name;
        private final String userDefName;
        private final String iconURL;
        private final int bearer;
        private final int type;
        private final boolean connected;
        private final boolean removable;
        private final boolean notifyExternal;
        private final List<Feature> featureList;
        private final UsbData usbData;
        private final BtData btData;
        private final NfcData nfcData;

        public AccessoryData(String name, String userDefName, String iconURL, int bearer, int type, boolean connected, boolean removable, boolean notifyExternal, List<Feature> featureList,
                UsbData usbData, BtData btData, NfcData nfcData) {
            this.name = name;
            this.userDefName = userDefName;
            this.iconURL = iconURL;
            this.bearer = bearer;
            this.type = type;
            this.connected = connected;
            this.removable = removable;
            this.notifyExternal = notifyExternal;
            this.featureList = featureList;
            this.usbData = usbData;
            this.btData = btData;
            this.nfcData = nfcData;
        }
    }
}
