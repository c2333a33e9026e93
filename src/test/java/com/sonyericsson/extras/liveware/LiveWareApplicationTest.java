/*
 * Robolectric tests of application start. The first test checks that the predefined accessories
 * are imported once, and once again after the database version is changed. The second checks that
 * a headset and a charger already connected before onCreate, announced by sticky broadcasts, are
 * picked up. Both tests read state through AccessoryManager and the accessory provider.
 */
package com.sonyericsson.extras.liveware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.db.AccessoryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveWareApplicationTest {

    /**
     * Counts all rows behind the accessory URI, using no projection or filter. The cursor is
     * closed in finally even if getCount throws.
     */
    private static int countAccessories() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(AccessoryProvider.ACCESSORY_URI, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void predefinedAccessoriesAreImportedOncePerStore() throws Exception {
        // Robolectric runs the application's onCreate when it creates the application, so the
        // first assertions see the state after one start.
        LiveWareApplication app = (LiveWareApplication) RuntimeEnvironment.getApplication();
        // The first start imported the charger and the three docks.
        assertEquals(4, countAccessories());
        List<Accessory> chargers = AccessoryManager.getInstance(app)
                .getAccessoriesByNameAndBearer("Charger", Accessory.BEARER_POWER);
        // get(0) needs at least one match; an empty list throws and fails the test.
        Accessory charger = chargers.get(0);
        assertEquals(Accessory.TYPE_CHARGER_DEVICE, charger.getType());
        assertEquals("charger", charger.getIconUri());
        assertFalse(charger.isRemovable());
        Feature launch = charger.getFeature(Feature.FEATURE_APPLAUNCH);
        assertEquals(Feature.APPSELECTION_MANDATORY, launch.getAppSelection());
        assertEquals(Feature.STATE_SETUP, launch.getState());
        assertEquals("com.android.deskclock", launch.getCompanionPkg());
        Accessory dock = AccessoryManager.getInstance(app).getAccessoriesByName("4046:53626").get(0);
        assertEquals(Accessory.BEARER_USB, dock.getBearerType());
        assertEquals(Accessory.TYPE_DOCK_DEVICE, dock.getType());
        // Connect launch without app selection starts disabled.
        assertFalse(dock.isFeatureEnabled(Feature.FEATURE_APPLAUNCH));

        // A second start on the same store must not import the accessories again, so the count
        // stays at 4.
        app.onCreate();
        assertEquals(4, countAccessories());

        // A rebuild of the tables clears the flag, so the next start imports again.
        ContentProviderClient client = app.getContentResolver()
                .acquireContentProviderClient(AccessoryProvider.AUTHORITY);
        ((AccessoryProvider) client.getLocalContentProvider()).closeDB();
        // The provider's database is closed first, so the test can open the same file directly.
        client.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("asf.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // The version is written straight into the file, bypassing the provider, so the next start
        // sees version 2.
        db.setVersion(2);
        db.close();
        // The accessories are imported again, but the count stays at 4, so each predefined
        // accessory appears only once.
        app.onCreate();
        assertEquals(4, countAccessories());
        // After the re-import, the preload_prefs store holds at least one entry.
        assertTrue(app.getSharedPreferences("preload_prefs", 0).getAll().size() > 0);
    }

    @Test
    public void whatWasConnectedBeforeTheStartIsHandled() throws Exception {
        LiveWareApplication app = (LiveWareApplication) RuntimeEnvironment.getApplication();
        android.content.Intent plug = new android.content.Intent(
                android.content.Intent.ACTION_HEADSET_PLUG);
        plug.putExtra("state", 1);
        // A sticky broadcast remains available after it is sent, so receivers registered later in
        // onCreate still receive it; state 1 marks a plugged headset.
        app.sendStickyBroadcast(plug);
        android.content.Intent battery = new android.content.Intent(
                android.content.Intent.ACTION_BATTERY_CHANGED);
        // The battery broadcast reports AC power, so a charger counts as connected before the
        // start.
        battery.putExtra(android.os.BatteryManager.EXTRA_PLUGGED,
                android.os.BatteryManager.BATTERY_PLUGGED_AC);
        app.sendStickyBroadcast(battery);

        app.onCreate();
        Accessory headphones = AccessoryManager.getInstance(app)
                .getAccessoriesByName("Headphones").get(0);
        assertTrue(headphones.isConnected());
        // The shadow returns the oldest service start not yet read. The test expects that start to
        // be the power query with EXTRA_CONNECTED set to true.
        android.content.Intent power = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
        assertTrue(power.getBooleanExtra(
                com.sonyericsson.extras.liveware.asf.event.QueryPowerService.EXTRA_CONNECTED, false));
    }
}
