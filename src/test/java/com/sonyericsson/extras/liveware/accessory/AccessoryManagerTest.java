/*
 * Checks the shared AccessoryManager against the real content provider under Robolectric.
 * Accessories are added, looked up by Bluetooth address, feature or connection, changed only
 * through editors passed to updateAccessory or updateFeature, and removed. setUp records how many
 * predefined accessories the store already holds, so counts are checked against that baseline
 * rather than zero. Most tests start from addHeadset, each with its own address so an address
 * lookup finds just that accessory. Some checks read provider rows directly to confirm what was
 * written, not only the in-memory objects.
 */
package com.sonyericsson.extras.liveware.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.extras.liveware.db.AccessoryProvider;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AccessoryManagerTest {

    private AccessoryManager mManager;

    /** The predefined accessories that the app's start stored. */
    private int mPredefined;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mManager = AccessoryManager.getInstance(context);
        // Taken before the test adds rows; a test that adds an accessory and removes it expects
        // this same number again.
        mPredefined = mManager.getAllAccessories().size();
    }

    /**
     * Stores a Bluetooth audio accessory with two features and returns the accessory object the
     * manager created. One is an optional app launch naming a package and class, the other a
     * mandatory live key with a companion package.
     */
    private Accessory addHeadset(String address) {
        List<Feature> features = new ArrayList<Feature>(Arrays.asList(
                new Feature(Feature.FEATURE_APPLAUNCH, "com.example.music", "com.example.music.Main",
                        "android.intent.action.MAIN", Feature.APPSELECTION_OPTIONAL, null),
                new Feature(Feature.FEATURE_LIVEKEY, null, null, "com.example.KEY",
                        Feature.APPSELECTION_MANDATORY, "com.example.companion")));
        return mManager.addAccessory("MW600", "My headset", "headset", Accessory.BEARER_BT,
                Accessory.TYPE_AUDIO_DEVICE, false, true, false, features, null,
                new BtData(address), null);
    }

    @Test
    public void accessoryIsStoredFoundEditedAndRemoved() throws Exception {
        AtomicInteger changes = new AtomicInteger();
        // Counts change callbacks; only whether any arrived is checked, not how many.
        AccessoryChangeListener listener = changes::incrementAndGet;
        assertTrue(mManager.registerAccessoryListener(listener));

        Accessory added = addHeadset("00:11:22:33:44:55");
        assertTrue(added.getId() > 0);
        assertEquals(2, added.getFeatureList().size());

        List<Accessory> found = mManager.getAccessoriesByBtData("00:11:22:33:44:55");
        assertEquals(1, found.size());
        Accessory accessory = found.get(0);
        assertEquals(added.getId(), accessory.getId());
        assertEquals("00:11:22:33:44:55", accessory.getBtData().getAddress());

        // Two setters are chained on one editor and applied in a single update.
        assertTrue(mManager.updateAccessory(accessory.edit().setConnected(true)
                .setUserDefinedName("Kitchen headset")));
        Feature key = accessory.getFeature(Feature.FEATURE_LIVEKEY);
        assertTrue(mManager.updateFeature(key.edit().setState(Feature.STATE_DISABLED)
                .setCompanionName("Key app")));

        // Change callbacks are delivered through the main looper, so it is run for up to a second
        // before the count is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(changes.get() > 0);

        Accessory stored = mManager.getAccessory(accessory.getId());
        assertTrue(stored.isConnected());
        assertEquals("Kitchen headset", stored.getUserDefName());
        assertTrue(stored.isUserDefNameChanged());
        assertFalse(stored.isFeatureEnabled(Feature.FEATURE_LIVEKEY));
        // The feature's row holds what the editor set.
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                AccessoryProvider.FEATURE_URI, new String[] {"enabled", "companion_name"},
                "_id = ?", new String[] {String.valueOf(key.getId())}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(Feature.STATE_DISABLED, row.getInt(0));
            assertEquals("Key app", row.getString(1));
        }
        assertTrue(stored.isFeatureEnabled(Feature.FEATURE_APPLAUNCH));
        // One connected accessory is expected, so none of the predefined ones may be connected at
        // this point.
        assertEquals(1, mManager.getConnectedAccessories().size());

        assertTrue(mManager.removeAccessory(accessory.getId()));
        // Removing also marks the object the test still holds, and its Bluetooth address no longer
        // finds anything.
        assertTrue(accessory.isRemoved());
        assertEquals(mPredefined, mManager.getAllAccessories().size());
        assertNull(mManager.getAccessory(accessory.getId()));
        assertTrue(mManager.getAccessoriesByBtData("00:11:22:33:44:55").isEmpty());
        assertTrue(mManager.unRegisterAccessoryListener(listener));
    }

    @Test
    public void listenersAreRegisteredOnce() {
        AccessoryChangeListener listener = () -> { };
        // Null and a second registration of the same listener are refused, as is unregistering one
        // that is not registered.
        assertFalse(mManager.registerAccessoryListener(null));
        assertTrue(mManager.registerAccessoryListener(listener));
        assertFalse(mManager.registerAccessoryListener(listener));
        assertTrue(mManager.unRegisterAccessoryListener(listener));
        assertFalse(mManager.unRegisterAccessoryListener(listener));

        // Clearing lets go of every listener.
        AccessoryChangeListener other = () -> { };
        assertTrue(mManager.registerAccessoryListener(listener));
        assertTrue(mManager.registerAccessoryListener(other));
        // After clearing, neither listener can be unregistered, which shows both were dropped.
        mManager.testClearListeners();
        assertFalse(mManager.unRegisterAccessoryListener(listener));
        assertFalse(mManager.unRegisterAccessoryListener(other));
    }

    @Test
    public void aRemovedBluetoothAddressLeavesTheStore() throws Exception {
        Accessory accessory = addHeadset("0F:0E:0D:0C:0B:0A");
        // Dropping the address deletes the bt_data rows for this accessory id and also clears the
        // held object's BtData.
        assertTrue(mManager.updateAccessory(accessory.edit().removeBdAddr()));
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                AccessoryProvider.BT_DATA_URI, null, "accessory_id = ?",
                new String[] {String.valueOf(accessory.getId())}, null)) {
            assertEquals(0, rows.getCount());
        }
        assertNull(accessory.getBtData());
    }

    @Test
    public void anAccessoryNeedsFeaturesAndNothingIsStoredWithout() throws Exception {
        try {
            // With a null feature list the add must throw AccessoryRuntimeException, and the count
            // check after it shows no half-written accessory row was left.
            mManager.addAccessory("Bare", null, null, Accessory.BEARER_USB,
                    Accessory.TYPE_DOCK_DEVICE, false, false, false, null, null, null, null);
            fail();
        } catch (AccessoryManager.AccessoryRuntimeException expected) {
        }
        assertEquals(mPredefined, mManager.getAllAccessories().size());
    }

    @Test
    public void addedFeaturesGetTheirIdsAndRemovedOnesLeave() throws Exception {
        Accessory accessory = addHeadset("AA:BB:CC:DD:EE:FF");
        Feature tags = new Feature(Feature.FEATURE_APPTAGS, null, null, "com.example.TAG",
                Feature.APPSELECTION_NEVER, null);
        Feature launch = accessory.getFeature(Feature.FEATURE_APPLAUNCH);
        // Adds and removes in one editor. The new feature gets a stored id and the accessory keeps
        // that same object. A headset with two features, minus app launch and plus app tags, ends
        // with two: live key and tags.
        assertTrue(mManager.updateAccessory(accessory.edit().addFeature(tags)
                .removeFeature(launch)));
        assertTrue(tags.getId() > 0);
        assertSame(tags, accessory.getFeature(Feature.FEATURE_APPTAGS));
        assertFalse(accessory.hasFeature(Feature.FEATURE_APPLAUNCH));
        assertEquals(2, mManager.getAccessoriesByFeature(Feature.FEATURE_APPTAGS).get(0)
                .getFeatureList().size());
    }

    @Test
    public void editorRules() throws Exception {
        Accessory accessory = addHeadset("01:02:03:04:05:06");

        // A used editor refuses further use.
        Accessory.AccessoryEditor used = accessory.edit().setConnected(true);
        assertTrue(mManager.updateAccessory(used));
        try {
            mManager.updateAccessory(used);
            fail("a used editor was accepted");
        } catch (IllegalStateException expected) {
        }

        // Another thread may not use an editor.
        Feature.FeatureEditor editor = accessory.getFeature(Feature.FEATURE_LIVEKEY).edit();
        AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
        // An editor belongs to the thread that made it, so ensureEditAllowed called elsewhere must
        // throw; join makes the recorded throwable visible here. The creating thread can still
        // apply the same editor afterwards.
        Thread other = new Thread(() -> {
            try {
                editor.ensureEditAllowed();
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        other.start();
        other.join();
        assertTrue(thrown.get() instanceof IllegalStateException);
        assertTrue(mManager.updateFeature(editor.setCompanionPkg("com.example.other")));

        // Only a feature of the accessory can be removed.
        try {
            // A feature that is not part of the accessory is refused by the editor itself, before
            // any update is tried.
            accessory.edit().removeFeature(new Feature());
            fail("a foreign feature was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void editsTheStoreRefusesLeaveTheAccessoryUnchanged() {
        Accessory accessory = addHeadset("10:20:30:40:50:60");
        Feature key = accessory.getFeature(Feature.FEATURE_LIVEKEY);
        // The enabled column only takes 0, 1 and 2.
        assertFalse(mManager.updateFeature(key.edit().setState(7)));
        assertEquals(Feature.STATE_SETUP, key.getState());
        assertFalse(key.isModifiedByUser());
        // The editor's lock was given back.
        assertTrue(mManager.updateFeature(key.edit().setState(Feature.STATE_ENABLED)));
        assertTrue(key.isModifiedByUser());
    }

    @Test
    public void theUserDefinedNameFlagFollowsTheLastSetter() throws Exception {
        Accessory accessory = addHeadset("0A:0B:0C:0D:0E:0F");
        // A fresh headset still has an unmodified user-defined name, so it adds one to the
        // baseline.
        assertEquals(mPredefined + 1, mManager.getAccessoriesWithUnmodifiedUserDefNames().size());
        // Both name setters on one editor: the system setter comes last, so the stored name is its
        // value and the changed flag is cleared.
        assertTrue(mManager.updateAccessory(accessory.edit().setUserDefinedName("Mine")
                .setUserDefinedNameBySystem("System")));
        assertFalse(accessory.isUserDefNameChanged());
        assertEquals("System", accessory.getUserDefName());
        assertTrue(mManager.updateAccessory(accessory.edit().setUserDefinedName("Mine")));
        // A user-set name takes this accessory out of the unmodified list, back to the baseline
        // count.
        assertEquals(mPredefined, mManager.getAccessoriesWithUnmodifiedUserDefNames().size());
    }
}
