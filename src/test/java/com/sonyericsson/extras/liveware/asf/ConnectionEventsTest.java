/*
 * Feeds the app the broadcasts a phone would send: power, headset plug, USB attach and detach, and
 * package added. It then checks accessory state through AccessoryManager and the activities,
 * broadcasts and notifications that Robolectric's shadows recorded. install makes a package and
 * activity resolvable in the shadow package manager. power follows a power broadcast by running
 * the QueryPowerService it started, since Robolectric records started services without running
 * them. Shadow records are cleared before a step whose output must be told apart from an earlier
 * one's.
 */
package com.sonyericsson.extras.liveware.asf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.BatteryManager;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.asf.event.QueryPowerService;
import com.sonyericsson.extras.liveware.ui.InstallMessageActivity;
import com.sonyericsson.extras.liveware.utils.AccessoryUtils;
import com.sonyericsson.extras.liveware.utils.PackageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConnectionEventsTest {

    /**
     * Used as the charger's launch app; the install prompt is expected to name it as Clock.
     */
    private static final ComponentName CLOCK =
            new ComponentName("com.android.deskclock", "com.android.deskclock.DeskClock");

    private Application mApp;
    private ShadowApplication mShadowApp;
    private AccessoryManager mManager;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mShadowApp = shadowOf(mApp);
        mManager = AccessoryManager.getInstance(mApp);
        // Started activities recorded earlier would otherwise be returned first by
        // getNextStartedActivity.
        mShadowApp.clearNextStartedActivities();
    }

    /**
     * Registers both the package and its activity, so lookups of the package and of the component
     * succeed.
     */
    private void install(ComponentName activity) {
        PackageInfo info = new PackageInfo();
        info.packageName = activity.getPackageName();
        shadowOf(mApp.getPackageManager()).installPackage(info);
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(activity);
    }

    private Accessory byName(String name) throws Exception {
        // Takes the first accessory with this name; no match makes get(0) throw.
        return AccessoryManager.getInstance(mApp).getAccessoriesByName(name).get(0);
    }

    /** Power broadcast in, then the service it starts, as the host would run it. */
    private void power(boolean connected, int plugged) {
        // Sent sticky and before the power broadcast, so the plug type is already in place when
        // the power broadcast is handled and the service runs.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        mApp.sendStickyBroadcast(battery);
        mApp.sendBroadcast(new Intent(connected ? Intent.ACTION_POWER_CONNECTED
                : Intent.ACTION_POWER_DISCONNECTED));
        ShadowLooper.idleMainLooper();
        // The next started service must be QueryPowerService. It is then created and given a start
        // command by hand, with flags 0 and start id 1.
        Intent service = mShadowApp.getNextStartedService();
        assertEquals(QueryPowerService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(QueryPowerService.class, service).create().startCommand(0, 1);
    }

    private Intent dockBroadcast() {
        // Returns the first dock-state broadcast recorded since the last clear, or null if there
        // is none.
        for (Intent i : mShadowApp.getBroadcastIntents()) {
            if (PackageUtils.ACTION_DOCK_STATE.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void chargerLaunchesItsAppAndDisconnects() throws Exception {
        install(CLOCK);
        // AC power connects the Charger accessory and enables its app launch. It starts the clock
        // with the power bearer in the Bearer extra and announces a dock connection.
        power(true, BatteryManager.BATTERY_PLUGGED_AC);

        Accessory charger = byName("Charger");
        assertTrue(charger.isConnected());
        assertEquals(Feature.STATE_ENABLED, charger.getFeature(Feature.FEATURE_APPLAUNCH).getState());
        Intent launched = mShadowApp.getNextStartedActivity();
        assertEquals(CLOCK, launched.getComponent());
        assertEquals(Accessory.BEARER_POWER, launched.getIntExtra("Bearer", 0));
        assertTrue(dockBroadcast().getBooleanExtra(PackageUtils.EXTRA_DOCK_CONNECTED, false));

        // Cleared so dockBroadcast finds the disconnect broadcast rather than the earlier connect;
        // the default of true makes a missing extra fail the check.
        mShadowApp.clearBroadcastIntents();
        power(false, 0);
        assertFalse(charger.isConnected());
        assertFalse(dockBroadcast().getBooleanExtra(PackageUtils.EXTRA_DOCK_CONNECTED, true));
    }

    @Test
    public void usbPowerOnlyTellsOfDocks() throws Exception {
        // USB power does not count as the Charger and launches nothing, but a dock broadcast is
        // still sent.
        power(true, BatteryManager.BATTERY_PLUGGED_USB);
        assertFalse(byName("Charger").isConnected());
        assertNull(mShadowApp.getNextStartedActivity());
        assertNotNull(dockBroadcast());

        // With a dock connected, nobody is told again.
        AccessoryUtils.setConnected(mApp, byName("4046:53610"), true);
        mShadowApp.clearBroadcastIntents();
        power(true, BatteryManager.BATTERY_PLUGGED_USB);
        assertNull(dockBroadcast());
    }

    @Test
    public void chargerWithoutItsAppAsksForTheInstall() throws Exception {
        power(true, BatteryManager.BATTERY_PLUGGED_AC);
        Accessory charger = byName("Charger");
        assertTrue(charger.isConnected());
        // Without the clock installed, the connect launch starts the install message for the
        // charger instead, carrying its id.
        Intent message = mShadowApp.getNextStartedActivity();
        assertEquals(AccessoryUtils.INSTALL_INTENT, message.getAction());
        assertEquals(charger.getId(),
                message.getIntExtra("com.sonyericsson.extras.liveware.extra.accessory", -1));

        // The install message offers the companion; once it is installed the feature is set up.
        message.setComponent(new ComponentName(mApp, InstallMessageActivity.class));
        Robolectric.buildActivity(InstallMessageActivity.class, message).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Clock"));
        // Accepting opens the store page for the clock's package, checked through the data URI of
        // the next started activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.android.deskclock",
                mShadowApp.getNextStartedActivity().getDataString());

        install(CLOCK);
        // After install, the package-added broadcast must set the clock as the launch component
        // and enable the feature.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.android.deskclock"));
        mApp.sendBroadcast(added);
        ShadowLooper.idleMainLooper();
        Feature launch = charger.getFeature(Feature.FEATURE_APPLAUNCH);
        assertEquals(CLOCK, launch.getComponentName());
        assertEquals(Feature.STATE_ENABLED, launch.getState());
    }

    @Test
    public void headsetIsAddedEducatedOnceAndDisconnected() throws Exception {
        // State 1 plugs in a headset with a microphone; the test expects an accessory named
        // Headset on the audio bearer.
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG);
        plug.putExtra("state", 1);
        plug.putExtra("microphone", 1);
        mApp.sendBroadcast(plug);
        ShadowLooper.idleMainLooper();

        Accessory headset = byName("Headset");
        assertEquals(Accessory.BEARER_AUDIO, headset.getBearerType());
        assertEquals(Accessory.TYPE_HEADSET_DEVICE, headset.getType());
        assertTrue(headset.isConnected());
        // Connect launch is off until the user sets it up: no install message.
        assertFalse(headset.isFeatureEnabled(Feature.FEATURE_APPLAUNCH));
        assertNull(mShadowApp.getNextStartedActivity());
        NotificationManager nm = mApp.getSystemService(NotificationManager.class);
        // The notice is keyed by the accessory id, and tapping it opens the accessory view for
        // that same id.
        Notification notice = shadowOf(nm).getNotification(headset.getId());
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals("com.sonyericsson.extras.liveware.START_ACCY_VIEW", tap.getAction());
        assertEquals(headset.getId(),
                tap.getIntExtra("com.sonyericsson.extras.liveware.extra.accessory", -1));

        Intent unplug = new Intent(Intent.ACTION_HEADSET_PLUG);
        // State 0 unplugs: the accessory disconnects and the notice is cancelled.
        unplug.putExtra("state", 0);
        mApp.sendBroadcast(unplug);
        ShadowLooper.idleMainLooper();
        assertFalse(headset.isConnected());
        assertEquals(0, shadowOf(nm).size());

        // The notice is shown once: plugging in again finds the same accessory quietly.
        mApp.sendBroadcast(plug);
        ShadowLooper.idleMainLooper();
        assertEquals(1, mManager.getAccessoriesByName("Headset").size());
        assertTrue(headset.isConnected());
        assertEquals(0, shadowOf(nm).size());
        assertNull(mShadowApp.getNextStartedActivity());
    }

    @Test
    public void usbDeviceIsAddedWithItsDataAndLaunchesItsApp() throws Exception {
        // The test expects the accessory name to come from the two ids 1234 and 5678, its
        // user-defined name from Speaker, and the serial from the reader stub.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1234, 5678, 0, 0, 0,
                "Maker", "Speaker", "1.0", new UsbConfiguration[0], "SER1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SER1";
                    }
                });
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        attached.putExtra(UsbManager.EXTRA_DEVICE, device);
        mApp.sendBroadcast(attached);
        ShadowLooper.idleMainLooper();

        Accessory usb = byName("1234:5678");
        assertTrue(usb.isConnected());
        assertEquals("Speaker", usb.getUserDefName());
        assertEquals(5678, usb.getUsbData().getPid());
        assertEquals("SER1", usb.getUsbData().getSerial());

        // Once connect launch has an app, the next attach launches it with the bearer.
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Main");
        install(player);
        // The return value is not checked; the later launch shows whether the update took effect.
        AccessoryManager.getInstance(mApp).updateFeature(usb.getFeature(Feature.FEATURE_APPLAUNCH)
                .edit().setComponentName(player).setState(Feature.STATE_ENABLED));
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        detached.putExtra(UsbManager.EXTRA_DEVICE, device);
        mApp.sendBroadcast(detached);
        ShadowLooper.idleMainLooper();
        assertFalse(usb.isConnected());

        // Cleared so the launch checked below can only come from this second attach.
        mShadowApp.clearNextStartedActivities();
        mApp.sendBroadcast(attached);
        ShadowLooper.idleMainLooper();
        assertTrue(usb.isConnected());
        Intent launched = mShadowApp.getNextStartedActivity();
        assertEquals(player, launched.getComponent());
        assertEquals(Accessory.BEARER_USB, launched.getIntExtra("Bearer", 0));
        // The second attach reuses the stored accessory instead of adding a second one with the
        // same ids.
        assertEquals(1, mManager.getAccessoriesByUsbData(1234, 5678).size());
    }

    @Test
    public void aSerialGivesItsAccessoryType() {
        // The 21-character serial, and two 42-character forms that differ only in their last
        // character, give the types shown.
        String base = "000000000000000B00000"; // 21 characters, the letter at 15
        assertEquals(7, AccessoryUtils.typeFromSerial(base));
        assertEquals(2, AccessoryUtils.typeFromSerial(base + "000000000000000000000"));
        assertEquals(7, AccessoryUtils.typeFromSerial(base + "000000000000000000001"));
    }
}
