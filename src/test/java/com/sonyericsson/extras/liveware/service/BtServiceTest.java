/*
 * Exercises BtService and its Bluetooth broadcast handling from the accessory's side of a socket.
 * Link frames each message with a six-byte header (id, feature, frame, type, two-byte length) and
 * reads back the phone's answer, while identify and key build the payloads. A test starts the
 * service, reads its private server socket by reflection and connects the device to it. It then
 * exchanges frames and checks the stored accessories, the started activities and services, and the
 * scheduled alarms. Adapter state and ACL broadcasts drive start, stop, connect and disconnect
 * without any socket.
 */
package com.sonyericsson.extras.liveware.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.BtData;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.asf.AsfProtocol;
import com.sonyericsson.extras.liveware.ui.ApplicationSelectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BtServiceTest {

    /**
     * The remote device every test uses; the stored BtData and the icon file name come from it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * First header byte of every frame; exchange asserts that each answer echoes it, and one test
     * ends the link by sending a different first byte.
     */
    private static final byte ID = 0x41;

    private Application mApp;
    private BluetoothDevice mDevice;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Grants BLUETOOTH_CONNECT before any service code runs.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The name set here is the one the delayed follow-up gives an unknown device.
        shadowOf(mDevice).setName("Key remote");
    }

    /** The accessory's side of one link. */
    private static class Link {
        final BluetoothSocket mSocket;
        /**
         * mToPhone feeds the socket's input stream, so bytes written here are what the service
         * reads; mFromPhone drains what the service writes.
         */
        final OutputStream mToPhone;
        final InputStream mFromPhone;

        Link(BluetoothSocket socket) {
            mSocket = socket;
            mToPhone = shadowOf(socket).getInputStreamFeeder();
            mFromPhone = shadowOf(socket).getOutputStreamSink();
        }

        /**
         * Sends one frame and polls for up to 10 s until a whole header is available. It then
         * reads a payload whose length is the big-endian value in header bytes 4 and 5; for
         * example, 0x01 and 0x02 give 258. The answer must echo ID and the frame number. The
         * returned array is header plus payload, so callers read the type at index 3 and the
         * payload from index 6.
         */
        byte[] exchange(int feature, int frame, int type, byte[] data) throws Exception {
            send(feature, frame, type, data);
            DataInputStream in = new DataInputStream(mFromPhone);
            long deadline = System.currentTimeMillis() + 10000;
            while (mFromPhone.available() < 6) {
                assertTrue("no answer", System.currentTimeMillis() < deadline);
                Thread.sleep(10);
            }
            byte[] header = new byte[6];
            in.readFully(header);
            byte[] answer = new byte[((header[4] & 0xff) << 8) | (header[5] & 0xff)];
            in.readFully(answer);
            assertEquals(ID, header[0]);
            assertEquals(frame, header[2]);
            byte[] whole = new byte[6 + answer.length];
            System.arraycopy(header, 0, whole, 0, 6);
            System.arraycopy(answer, 0, whole, 6, answer.length);
            return whole;
        }

        /**
         * Writes ID, feature, frame and type, then the data length as high byte and low byte, and
         * flushes so the service sees the whole frame at once.
         */
        void send(int feature, int frame, int type, byte[] data) throws IOException {
            mToPhone.write(new byte[] {ID, (byte) feature, (byte) frame, (byte) type,
                    (byte) (data.length >> 8), (byte) data.length});
            mToPhone.write(data);
            mToPhone.flush();
        }
    }

    /**
     * Builds the service directly: create, then a start command with flags 0 and start id 1.
     */
    private ServiceController<BtService> startService() {
        return Robolectric.buildService(BtService.class).create().startCommand(0, 1);
    }

    /**
     * Reads the service's private mServerSocket, which must already be open, has mDevice connect
     * to it through the shadow, and wraps the returned socket in a Link.
     */
    private Link connect(ServiceController<BtService> service) {
        BluetoothServerSocket server = ReflectionHelpers.getField(service.get(), "mServerSocket");
        return new Link(shadowOf(server).deviceConnected(mDevice));
    }

    /**
     * Builds an identify payload as tagged fields. Each tag byte is followed either by writeUTF
     * text (two-byte length, then bytes) or by a two-byte length and raw bytes. Tag 1 (name) is
     * left out when name is null and tag 5 (icon) when icon is null. Tag 3 holds the one-byte app
     * selection, and tag 6 holds three bytes: a 1 and the product id as a short.
     */
    private static byte[] identify(String name, String pkg, int appSelection, byte[] icon,
            int productId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (name != null) {
            out.writeByte(1);
            out.writeUTF(name);
        }
        out.writeByte(2);
        out.writeUTF(pkg);
        out.writeByte(3);
        out.writeShort(1);
        out.writeByte(appSelection);
        if (icon != null) {
            out.writeByte(5);
            out.writeShort(icon.length);
            out.write(icon);
        }
        out.writeByte(6);
        out.writeShort(3);
        out.writeByte(1);
        out.writeShort(productId);
        return bytes.toByteArray();
    }

    /**
     * A key payload is 10 bytes: the key id, 1 for pressed or 0 for released, and an eight-byte
     * big-endian timestamp.
     */
    private static byte[] key(int id, boolean pressed, long timestamp) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(id);
        out.writeByte(pressed ? 1 : 0);
        out.writeLong(timestamp);
        return bytes.toByteArray();
    }

    /**
     * The first accessory stored for ADDRESS; throws when none was added.
     */
    private Accessory identified() throws Exception {
        return AccessoryManager.getInstance(mApp).getAccessoriesByBtData(ADDRESS).get(0);
    }

    /**
     * Sends the action with mDevice as EXTRA_DEVICE, then idles the looper so the receivers have
     * run before the test checks.
     */
    private void broadcast(String action) {
        mApp.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void adapterOnStartsTheServiceAndOffDisconnectsEveryBluetoothAccessory()
            throws Exception {
        // STATE_ON must start BtService; the recorded start is checked, and then a service is
        // built directly to obtain a socket.
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(BtService.class.getName(), started.getComponent().getClassName());
        ServiceController<BtService> service = startService();
        Link link = connect(service);
        // An empty type 6 frame on feature 0 is answered with type 1 in header byte 3.
        assertEquals(1, link.exchange(0, 1, 6, new byte[0])[3]);

        List<Feature> features = new ArrayList<Feature>();
        // A second accessory on another address shows that STATE_OFF disconnects accessories
        // beyond the linked one.
        features.add(new Feature(Feature.FEATURE_APPLAUNCH, null, null,
                "com.sonyericsson.extras.ATTACHED", Feature.APPSELECTION_NEVER, null));
        Accessory other = AccessoryManager.getInstance(mApp).addAccessory("Other", "Other", null,
                Accessory.BEARER_BT, Accessory.TYPE_GENERIC_DEVICE, true, true, false, features,
                null, new BtData("66:77:88:99:AA:BB"), null);

        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(BtService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        // STATE_OFF stops the service and leaves the other Bluetooth accessory disconnected.
        assertFalse(other.isConnected());
        service.destroy();
        // Destroying the service clears its server socket field.
        assertNull(ReflectionHelpers.getField(service.get(), "mServerSocket"));
    }

    @Test
    public void identifyAddsTheAccessoryAndVersionsAndErrorsAreAnswered() throws Exception {
        // An unknown device that connects gets a delayed follow-up; its identify cancels it.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        AlarmManager alarms = mApp.getSystemService(AlarmManager.class);
        // An ACL connect from a device with no stored accessory schedules the follow-up alarm.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        Link link = connect(startService());
        byte[] icon = {1, 2, 3, 4};
        // The identify carries a name, a package, app selection 1, a four-byte icon and product id
        // 42.
        byte[] answer = link.exchange(1, 7, 6, identify("Key remote", "com.example.keys", 1,
                icon, 42));
        assertEquals(1, answer[3]);
        // A successful identify is answered with type 1 and cancels the pending alarm.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        Accessory acc = identified();
        // The accessory name is built from product id 42, while the name sent in tag 1 becomes the
        // user-defined name.
        assertEquals("bluetooth_product_42", acc.getName());
        assertEquals("Key remote", acc.getUserDefName());
        assertEquals(Accessory.BEARER_BT, acc.getBearerType());
        assertEquals(Accessory.TYPE_INPUT_DEVICE, acc.getType());
        assertTrue(acc.isConnected());
        assertEquals("com.example.keys", acc.getFeature(Feature.FEATURE_LIVEKEY).getCompanionPkg());
        assertTrue(acc.hasFeature(Feature.FEATURE_APPLAUNCH));
        // The icon bytes are written to a file named after the address in the files directory, and
        // the icon URI is that file name.
        assertEquals(ADDRESS + ".icon", acc.getIconUri());
        assertEquals(4, new File(mApp.getFilesDir(), ADDRESS + ".icon").length());

        // A type 9 request with no data is answered with the two-byte payload 1, 2.
        byte[] version = link.exchange(1, 8, 9, new byte[0]);
        assertEquals(1, version[3]);
        assertArrayEquals(new byte[] {1, 2}, new byte[] {version[6], version[7]});

        // An identify without a name field is rejected with ERROR_DATA as its first payload byte,
        // and no second accessory is stored.
        byte[] error = link.exchange(1, 9, 6, identify(null, "com.example.keys", 1, null, 43));
        assertEquals(AsfProtocol.ERROR_DATA[0], error[6]);
        assertEquals(1, AccessoryManager.getInstance(mApp).getAccessoriesByBtData(ADDRESS).size());

        // A type 3 frame is answered with ERROR_TYPE.
        byte[] unsupported = link.exchange(1, 10, 3, new byte[0]);
        assertEquals(AsfProtocol.ERROR_TYPE[0], unsupported[6]);

        // A header of another protocol ends the link.
        assertTrue(link.mSocket.isConnected());
        // A first byte of 0x42 differs from ID, and the service then closes the socket; the loop
        // polls for up to 10 s.
        link.mToPhone.write(new byte[] {0x42, 1, 11, 6, 0, 0});
        link.mToPhone.flush();
        long deadline = System.currentTimeMillis() + 10000;
        while (link.mSocket.isConnected() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(link.mSocket.isConnected());
    }

    @Test
    public void keysReachTheConfiguredAppInOrderOrOpenApplicationSelection() throws Exception {
        Link link = connect(startService());
        // Identifies on frame 1, so the accessory and its LIVEKEY feature exist before any key is
        // sent.
        link.exchange(1, 1, 6, identify("Key remote", "com.example.keys", 1, null, 42));
        Accessory acc = identified();

        // Without an app, a press opens application selection for the app key.
        AccessoryManager.getInstance(mApp).updateFeature(
                acc.getFeature(Feature.FEATURE_LIVEKEY).edit().setState(Feature.STATE_ENABLED));
        // The LIVEKEY feature is enabled without a component; clearing the recorded starts leaves
        // only the one the key press causes.
        shadowOf(mApp).clearNextStartedActivities();
        // Key 5 pressed at timestamp 1000.
        link.exchange(2, 2, 6, key(5, true, 1000));
        ShadowLooper.idleMainLooper();
        Intent selection = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ApplicationSelectionActivity.class.getName(),
                selection.getComponent().getClassName());
        // Releases key 5 and advances the looper by one second before an app is configured.
        link.exchange(2, 3, 6, key(5, false, 1100));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Registers an activity that answers the livekey action and stores it as the feature's
        // component.
        ComponentName keys = new ComponentName("com.example.keys", "com.example.keys.Keys");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(keys);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(keys,
                new IntentFilter("com.sonyericsson.extras.livekey"));
        AccessoryManager.getInstance(mApp).updateFeature(
                acc.getFeature(Feature.FEATURE_LIVEKEY).edit().setComponentName(keys));
        shadowOf(mApp).clearNextStartedActivities();

        // The press at 2000 and the release at 2150 must reach the app as two activity starts
        // carrying KeyEvents, 150 apart in event time.
        link.exchange(2, 4, 6, key(5, true, 2000));
        link.exchange(2, 5, 6, key(5, false, 2150));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The most recent start comes first.
        Intent up = shadowOf(mApp).getNextStartedActivity();
        Intent down = shadowOf(mApp).getNextStartedActivity();
        // The press arrives as ACTION_DOWN and the release as ACTION_UP, both for key code 5.
        assertEquals(keys, down.getComponent());
        KeyEvent downEvent = down.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        KeyEvent upEvent = up.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(KeyEvent.ACTION_DOWN, downEvent.getAction());
        assertEquals(KeyEvent.ACTION_UP, upEvent.getAction());
        assertEquals(5, upEvent.getKeyCode());
        assertEquals(150, upEvent.getEventTime() - downEvent.getEventTime());
    }

    @Test
    public void aclEventsConnectAndDisconnectAKnownAccessory() throws Exception {
        // Registers the player activity named by the APPLAUNCH feature, which is enabled below.
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Main");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(player);
        List<Feature> features = new ArrayList<Feature>();
        features.add(new Feature(Feature.FEATURE_APPLAUNCH, "com.example.player",
                "com.example.player.Main", "com.sonyericsson.extras.ATTACHED",
                Feature.APPSELECTION_OPTIONAL, null));
        // A stored audio accessory at ADDRESS, so the ACL events below concern a known device.
        Accessory acc = AccessoryManager.getInstance(mApp).addAccessory("Speaker", "Speaker", null,
                Accessory.BEARER_BT, Accessory.TYPE_AUDIO_DEVICE, false, true, false, features,
                null, new BtData(ADDRESS), null);
        AccessoryManager.getInstance(mApp).updateFeature(
                acc.getFeature(Feature.FEATURE_APPLAUNCH).edit().setState(Feature.STATE_ENABLED));

        // ACL_CONNECTED marks the accessory connected, starts BtService and launches the player
        // with the address in the Address extra.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertTrue(acc.isConnected());
        assertEquals(BtService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        Intent launched = shadowOf(mApp).getNextStartedActivity();
        assertEquals(player, launched.getComponent());
        assertEquals(ADDRESS, launched.getStringExtra("Address"));

        // ACL_DISCONNECTED marks it disconnected again.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertFalse(acc.isConnected());
    }

    @Test
    public void theDelayedFollowUpAddsAnUnknownDevice() throws Exception {
        // Sending the scheduled alarm's PendingIntent runs the follow-up at once instead of
        // waiting for the alarm.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        AlarmManager alarms = mApp.getSystemService(AlarmManager.class);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        // The follow-up stores the device under the name set in setUp and marks it connected.
        Accessory acc = identified();
        assertEquals("Key remote", acc.getName());
        assertTrue(acc.isConnected());
    }
}
