/*
 * Drives the device search page under Robolectric from opening to a configured device. The tests
 * cover stub bearer data passed in the launch intent, Bluetooth discovery, Wi-Fi display and media
 * renderer sources, failed and pending connects, the list updater used on its own, and the master
 * reset of settings. Each test builds the activity and finds its dialogs by fragment tag, then
 * advances the main looper through waitFor until the expected rows, dialogs or broadcasts appear.
 * Helpers find rows by their device_name text and scan the broadcasts recorded by the application
 * shadow. RendererProvider.sRow is static state shared with the provider and is cleared after use.
 */
package com.sonyericsson.extras.liveware.devicesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.devicesearch.bearer.BearerController;
import com.sonyericsson.extras.liveware.devicesearch.bearer.BearerControllerFactory;
import com.sonyericsson.extras.liveware.devicesearch.bearer.BearerInfo;
import com.sonyericsson.extras.liveware.devicesearch.device.DeviceControllerFactory;
import com.sonyericsson.extras.liveware.devicesearch.device.DeviceInfo;
import com.sonyericsson.extras.liveware.devicesearch.devicelist.DeviceListUpdater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchPageTest {

    private Application mApp;

    @Before
    public void setUp() {
        // A fresh Robolectric application for each test; its shadow records the broadcasts and
        // started components that the assertions read.
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, letting background work finish, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the main looper clock by 100 ms and sleeps 10 ms of real time. After
        // 500 rounds, about 5 s of sleeping and 50 s of looper time, the loop gives up.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Checks once more, so a condition met in the last round still passes; otherwise the test
        // fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Builds one bearer entry in a nested shape. The outer Bundle holds TYPE and a one-element
     * PARCELABLE_VALUES list. That element's Bundle pairs KEY with a VALUE Bundle carrying id and
     * name.
     */
    private static Bundle bearer(String type, String id, String name) {
        Bundle values = new Bundle();
        values.putString("id", id);
        values.putString("name", name);
        Bundle value = new Bundle();
        value.putString("KEY", "parcelable_key");
        value.putParcelable("VALUE", values);
        ArrayList<Bundle> parcelables = new ArrayList<Bundle>();
        parcelables.add(value);
        Bundle bearer = new Bundle();
        bearer.putString("TYPE", type);
        bearer.putParcelableArrayList("PARCELABLE_VALUES", parcelables);
        return bearer;
    }

    /**
     * Reads the text of a TextView inside a row; a missing id or a view of another type throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void stubRunListsDevicesAndConfiguresTheChosenOne() throws Exception {
        // The two bearers are given in this order, so the adapter lists the renderer at position 0
        // and the speaker at position 1.
        ArrayList<Bundle> bearers = new ArrayList<Bundle>();
        bearers.add(bearer("DLNA_DMR", "uuid:renderer-1", "Living room player"));
        bearers.add(bearer("BLUETOOTH", "00:11:22:33:44:55", "Desk speaker"));
        Bundle stub = new Bundle();
        stub.putParcelableArrayList("BEARERS", bearers);
        Intent intent = new Intent(mApp, DeviceSearchPageActivity.class);
        // The bearers travel as the STUB_DATA extra of the launch intent rather than coming from
        // the radios.
        intent.putExtra("STUB_DATA", stub);
        ActivityController<DeviceSearchPageActivity> controller =
                Robolectric.buildActivity(DeviceSearchPageActivity.class, intent).setup();
        DeviceSearchPageActivity page = controller.get();
        ListView list = page.getListView();
        // Rows appear only after the looper runs, so the count is polled rather than read right
        // after setup.
        waitFor(() -> list.getAdapter().getCount() == 2);

        // getView with a null convertView inflates a new row, so these views are not the ones on
        // screen but carry the same binding.
        View renderer = list.getAdapter().getView(0, null, list);
        View speaker = list.getAdapter().getView(1, null, list);
        assertEquals("Living room player", text(renderer, R.id.device_name));
        // Only the icon that matches the bearer type is shown: DLNA_DMR makes device_dlna visible
        // and leaves device_bluetooth gone.
        assertEquals(View.VISIBLE, renderer.findViewById(R.id.device_dlna).getVisibility());
        assertEquals(View.GONE, renderer.findViewById(R.id.device_bluetooth).getVisibility());
        assertEquals("Desk speaker", text(speaker, R.id.device_name));
        assertEquals(View.VISIBLE, speaker.findViewById(R.id.device_bluetooth).getVisibility());

        // Close the guidance, then pick the speaker.
        ((DialogFragment) page.getFragmentManager()
                .findFragmentByTag("guidance_for_search_page_dialog")).dismiss();
        // Position and id are both 1, the speaker's place in the adapter.
        list.performItemClick(speaker, 1, 1);
        ShadowLooper.idleMainLooper();
        DialogFragment setup = (DialogFragment) page.getFragmentManager()
                .findFragmentByTag("device_setup_dialog");
        assertNotNull(setup);
        ((AlertDialog) setup.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the setup dialog ends with the page finishing, and the broadcasts are read
        // only after that.
        waitFor(page::isFinishing);

        // The loop keeps overwriting, so the last DEVICE_CONFIGURED broadcast is the one checked.
        // If none was sent, configured stays null and the next assertion throws.
        Intent configured = null;
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            if ("com.sonymobile.smartconnect.DEVICE_CONFIGURED".equals(i.getAction())) {
                configured = i;
            }
        }
        // The display name and unique id are the name and id fields that bearer() put into the
        // speaker's entry.
        assertEquals("Desk speaker",
                configured.getStringExtra("com.sonymobile.smartconnect.EXTRA_DEVICE_DISPLAY_NAME"));
        assertEquals("00:11:22:33:44:55",
                configured.getStringExtra("com.sonymobile.smartconnect.EXTRA_DEVICE_UNIQUE_ID"));
        assertEquals(4, configured.getIntExtra("com.sonymobile.smartconnect.EXTRA_CONNECTION_TYPE", 0));
    }

    /** Opens the page with Bluetooth and Wi-Fi off. */
    private ActivityController<DeviceSearchPageActivity> openWithRadiosOff() {
        // Both radios are switched off before setup, so the page sees them off when it is created.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        mApp.getSystemService(android.net.wifi.WifiManager.class).setWifiEnabled(false);
        return Robolectric.buildActivity(DeviceSearchPageActivity.class,
                new Intent(mApp, DeviceSearchPageActivity.class)).setup();
    }

    @Test
    public void openingThePageGuidesTurnsRadiosOnAndSearches() throws Exception {
        DeviceSearchPageActivity page = openWithRadiosOff().get();
        android.bluetooth.BluetoothAdapter adapter =
                android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        android.net.wifi.WifiManager wifi = mApp.getSystemService(android.net.wifi.WifiManager.class);
        // The guidance dialog shows at once, and no_device_found starts INVISIBLE, so it can only
        // become visible after a search ends.
        assertNotNull(page.getFragmentManager().findFragmentByTag("guidance_for_search_page_dialog"));
        View noDevice = page.findViewById(R.id.no_device_found);
        assertEquals(View.INVISIBLE, noDevice.getVisibility());

        // The page turns Bluetooth on asynchronously; Wi-Fi is expected to be on by the time
        // Bluetooth is, so it is asserted directly.
        waitFor(adapter::isEnabled);
        assertTrue(wifi.isWifiEnabled());
        // String.valueOf turns a missing toast into the text "null" instead of throwing inside the
        // supplier.
        waitFor(() -> "Wi-Fi and Bluetooth were turned on to search for devices".equals(
                String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        // Discovery ends with nothing found.
        waitFor(adapter::isDiscovering);
        // Discovery must be running first; a finished broadcast with no ACTION_FOUND before it
        // leaves nothing to list.
        mApp.sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The empty result shows as no_device_found turning VISIBLE while the adapter stays empty.
        waitFor(() -> noDevice.getVisibility() == View.VISIBLE);
        assertEquals(0, page.getListView().getAdapter().getCount());
    }

    private static int countOf(ListView list) {
        return list.getAdapter().getCount();
    }

    /**
     * Scans rows from the top, inflating each one, and returns the first whose device_name equals
     * name, or null when none does. Callers poll it through waitFor.
     */
    private View rowNamed(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(text(row, R.id.device_name))) {
                return row;
            }
        }
        return null;
    }

    /**
     * True if any broadcast recorded since the test began has the action, so a broadcast sent
     * earlier still counts.
     */
    private boolean sent(String action) {
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays one Bluetooth discovery hit. It waits until the page has started discovery, names the
     * device on its shadow, then sends DISCOVERY_STARTED and ACTION_FOUND with the device as
     * EXTRA_DEVICE. The device is returned so a test can set how bonding with it behaves.
     */
    private android.bluetooth.BluetoothDevice foundDevice(String address, String name)
            throws Exception {
        android.bluetooth.BluetoothAdapter adapter =
                android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        waitFor(adapter::isDiscovering);
        android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        mApp.sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        mApp.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device));
        return device;
    }

    /**
     * Turns both radios on before setup, then dismisses the guidance dialog. The cast assumes the
     * dialog is present; a null lookup would throw.
     */
    private DeviceSearchPageActivity openWithRadiosOn() {
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mApp.getSystemService(android.net.wifi.WifiManager.class).setWifiEnabled(true);
        DeviceSearchPageActivity page = Robolectric.buildActivity(DeviceSearchPageActivity.class,
                new Intent(mApp, DeviceSearchPageActivity.class)).setup().get();
        ((DialogFragment) page.getFragmentManager()
                .findFragmentByTag("guidance_for_search_page_dialog")).dismiss();
        return page;
    }

    @Test
    public void realBearersListWhatTheOtherSidesReport() throws Exception {
        // The renderer provider names an icon on a web server of this machine.
        android.graphics.Bitmap icon = android.graphics.Bitmap.createBitmap(8, 8,
                android.graphics.Bitmap.Config.ARGB_8888);
        // An 8 by 8 all-red PNG lets the test later check one pixel to show that the icon was
        // fetched and decoded.
        icon.eraseColor(android.graphics.Color.RED);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        icon.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 binds a free port on loopback; the actual port is read back when the icon URI is
        // built.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            // The provider's single row in its column order: id, name, icon URI on this server,
            // and a capabilities value of 2.
            RendererProvider.sRow = new Object[] {"uuid:renderer-1", "Kitchen player",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png", 2};
            android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
            // Registering under the authority of DmrDevicesV1's URI routes the page's renderer
            // queries to RendererProvider.
            info.authority = com.sonyericsson.extras.liveware.devicesearch.outside.DmrDevicesV1
                    .Factory.getUri().getAuthority();
            Robolectric.buildContentProvider(RendererProvider.class).create(info);

            // The provider and sRow are in place before the page opens, because the row is read
            // only when a query runs.
            DeviceSearchPageActivity page = openWithRadiosOn();
            ListView list = page.getListView();

            // The display app is asked to search, agrees and reports a TV.
            waitFor(() -> sent(
                    "com.sonymobile.tvout.wifidisplay.intent.action.CONTROL_FROM_SMART_CONNECT"));
            // Answers the page's control request with a result broadcast before any device list is
            // reported.
            mApp.sendBroadcast(new Intent(
                    "com.sonymobile.tvout.wifidisplay.intent.action.CONTROL_RESULT_NOTIFIED")
                    .putExtra("com.sonymobile.tvout.wifidisplay.intent.extra.CONTROL_MODE", 3)
                    .putExtra("com.sonymobile.tvout.wifidisplay.intent.extra.CONTROL_RESULT", 1));
            android.net.wifi.p2p.WifiP2pDevice tv = new android.net.wifi.p2p.WifiP2pDevice();
            tv.deviceName = "Bedroom TV";
            tv.deviceAddress = "02:00:00:00:00:01";
            tv.primaryDeviceType = "7-0050F204-1";
            ArrayList<android.net.wifi.p2p.WifiP2pDevice> tvs =
                    new ArrayList<android.net.wifi.p2p.WifiP2pDevice>();
            tvs.add(tv);
            // Lets the control result be handled before the device list arrives.
            ShadowLooper.idleMainLooper();
            mApp.sendBroadcast(new Intent(
                    "com.sonymobile.tvout.wifidisplay.intent.action.WIFI_DISPLAY_DEVICE_LIST_UPDATED")
                    .putParcelableArrayListExtra(
                            "com.sonymobile.tvout.wifidisplay.intent.extra.ALL_DEVICE_LIST", tvs));
            // Both sources report on their own, so the test waits until both rows are present, in
            // either order.
            waitFor(() -> rowNamed(list, "Bedroom TV") != null && rowNamed(list, "Kitchen player") != null);
            assertEquals(View.VISIBLE,
                    rowNamed(list, "Bedroom TV").findViewById(R.id.device_wifi).getVisibility());
            View player = rowNamed(list, "Kitchen player");
            assertEquals(View.VISIBLE, player.findViewById(R.id.device_dlna).getVisibility());
            android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable)
                    ((android.widget.ImageView) player.findViewById(R.id.device_thumbnail))
                            .getDrawable()).getBitmap();
            // The centre pixel of the thumbnail must be the served red, which holds only if the
            // icon was loaded from the HTTP URI.
            assertEquals(android.graphics.Color.RED, shown.getPixel(4, 4));

            // Then Bluetooth discovery finds a speaker.
            foundDevice("AA:BB:CC:DD:EE:FF", "Garden speaker");
            // The Bluetooth hit is added next to the rows already found and shows the Bluetooth
            // icon.
            waitFor(() -> rowNamed(list, "Garden speaker") != null);
            assertEquals(View.VISIBLE, rowNamed(list, "Garden speaker")
                    .findViewById(R.id.device_bluetooth).getVisibility());
        } finally {
            // Stopping the server and clearing the static row keep later tests from seeing this
            // provider data; stop(0) does not wait for open exchanges.
            server.stop(0);
            RendererProvider.sRow = null;
        }
    }

    /** Picks the listed device and confirms its setup, which starts the connect. */
    private void connectTo(DeviceSearchPageActivity page, String name) throws Exception {
        ListView list = page.getListView();
        waitFor(() -> rowNamed(list, name) != null);
        // The position is found by scanning. The wait above guarantees the name is listed, so the
        // loop stops before running past the adapter.
        int position = 0;
        while (!name.equals(text(list.getAdapter().getView(position, null, list),
                R.id.device_name))) {
            position++;
        }
        // The click passes the row view, its position, and the same value as the id.
        list.performItemClick(rowNamed(list, name), position, position);
        ShadowLooper.idleMainLooper();
        DialogFragment setup = (DialogFragment) page.getFragmentManager()
                .findFragmentByTag("device_setup_dialog");
        ((AlertDialog) setup.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aFailedConnectIsReportedAndANewSearchFollows() throws Exception {
        // setCreatedBond(false) makes createBond on this device report failure, so the connect
        // fails.
        DeviceSearchPageActivity page = openWithRadiosOn();
        android.bluetooth.BluetoothDevice device = foundDevice("AA:BB:CC:DD:EE:01", "Old speaker");
        shadowOf(device).setCreatedBond(false);
        connectTo(page, "Old speaker");
        waitFor(() -> page.getFragmentManager().findFragmentByTag("could_not_connect_dialog") != null);
        DialogFragment failed = (DialogFragment) page.getFragmentManager()
                .findFragmentByTag("could_not_connect_dialog");
        // A failed connect keeps the page open instead of finishing it.
        assertFalse(page.isFinishing());

        // While the dialog shows, a search is refused; once it is closed one starts.
        android.bluetooth.BluetoothAdapter adapter =
                android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        // Discovery is cancelled first, so the check below shows that the click started no new
        // search.
        adapter.cancelDiscovery();
        // onSearchClick takes a null view; while could_not_connect_dialog is showing, it does not
        // start discovery.
        page.onSearchClick(null);
        ShadowLooper.idleMainLooper();
        assertFalse(adapter.isDiscovering());
        failed.dismiss();
        waitFor(() -> page.getFragmentManager().findFragmentByTag("could_not_connect_dialog") == null);
        // Once the dialog fragment is gone, the same click starts discovery.
        page.onSearchClick(null);
        waitFor(adapter::isDiscovering);
    }

    @Test
    public void leavingThePageDuringAConnectKeepsTheRadiosOn() throws Exception {
        // Starts with the radios off, so the page itself turns them on.
        ActivityController<DeviceSearchPageActivity> controller = openWithRadiosOff();
        DeviceSearchPageActivity page = controller.get();
        ((DialogFragment) page.getFragmentManager()
                .findFragmentByTag("guidance_for_search_page_dialog")).dismiss();
        // Pairing starts and waits for the device.
        shadowOf(foundDevice("AA:BB:CC:DD:EE:02", "New speaker")).setCreatedBond(true);
        connectTo(page, "New speaker");
        // connecting_dialog shows while the connect waits for the device.
        waitFor(() -> page.getFragmentManager().findFragmentByTag("connecting_dialog") != null);

        // Pausing and stopping the page while that dialog is up must leave both radios enabled.
        controller.pause().stop();
        assertTrue(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(mApp.getSystemService(android.net.wifi.WifiManager.class).isWifiEnabled());
    }

    @Test
    public void bearersFoundWhileACancelledUpdateEndsAreListed() throws Exception {
        ArrayList<Bundle> bearers = new ArrayList<Bundle>();
        bearers.add(bearer("BLUETOOTH", "00:11:22:33:44:66", "Hall speaker"));
        Bundle stub = new Bundle();
        stub.putParcelableArrayList("BEARERS", bearers);
        // Collects what the stub controller reports through notifyBearersFound; the other
        // callbacks do nothing.
        List<BearerInfo> found = new ArrayList<BearerInfo>();
        BearerControllerFactory.createWithStub(stub, new BearerController.Listener() {
            public void notifyTurnOnCompleted(BearerController.CompletedType type,
                    List<Pair<Boolean, Boolean>> results) { }
            public void notifySearchCompleted() { }
            public void notifyBearersFound(List<BearerInfo> infos) {
                found.addAll(infos);
            }
            public void notifyBearersRemovedAndFound(List<BearerInfo> removed,
                    List<BearerInfo> infos) { }
            public void notifyConnectCompleted(BearerController.CompletedType type) { }
        }).search();
        // The stub search reports its bearers once the looper runs.
        ShadowLooper.idleMainLooper();
        // Resource 0 is enough, because the test reads only the adapter count and never asks for
        // views.
        ArrayAdapter<DeviceInfo> shown = new ArrayAdapter<DeviceInfo>(mApp, 0);
        DeviceListUpdater updater =
                new DeviceListUpdater(DeviceControllerFactory.create(mApp), shown);
        // An update with an empty list is started first, so that the following initialize happens
        // while that update is still in progress.
        updater.add(new ArrayList<BearerInfo>());
        // A new search clears the list while that update runs, then finds the speaker.
        updater.initialize();
        updater.add(found);
        // Exactly one row means the speaker was kept despite the earlier update being cancelled.
        waitFor(() -> shown.getCount() == 1);
    }

    @Test
    public void masterResetForgetsTheFirstSearch() {
        com.sonyericsson.extras.liveware.devicesearch.settings.Settings settings =
                com.sonyericsson.extras.liveware.devicesearch.settings.PreferenceSettings
                        .getSettings(mApp);
        // Sets the first-search flag, so the reset has something to clear.
        settings.setBooleanSetting("very-first-time-search-device-setting", true);
        mApp.sendBroadcast(new Intent("com.sonyericsson.settings.MASTERRESET"));
        ShadowLooper.idleMainLooper();
        // With a default of false, this check passes whether the reset removes the flag or writes
        // false.
        assertFalse(settings.getBooleanSetting("very-first-time-search-device-setting", false));
    }
}
