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
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchPageTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, letting background work finish, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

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

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void stubRunListsDevicesAndConfiguresTheChosenOne() throws Exception {
        ArrayList<Bundle> bearers = new ArrayList<Bundle>();
        bearers.add(bearer("DLNA_DMR", "uuid:renderer-1", "Living room player"));
        bearers.add(bearer("BLUETOOTH", "00:11:22:33:44:55", "Desk speaker"));
        Bundle stub = new Bundle();
        stub.putParcelableArrayList("BEARERS", bearers);
        Intent intent = new Intent(mApp, DeviceSearchPageActivity.class);
        intent.putExtra("STUB_DATA", stub);
        ActivityController<DeviceSearchPageActivity> controller =
                Robolectric.buildActivity(DeviceSearchPageActivity.class, intent).setup();
        DeviceSearchPageActivity page = controller.get();
        ListView list = page.getListView();
        waitFor(() -> list.getAdapter().getCount() == 2);

        View renderer = list.getAdapter().getView(0, null, list);
        View speaker = list.getAdapter().getView(1, null, list);
        assertEquals("Living room player", text(renderer, R.id.device_name));
        assertEquals(View.VISIBLE, renderer.findViewById(R.id.device_dlna).getVisibility());
        assertEquals(View.GONE, renderer.findViewById(R.id.device_bluetooth).getVisibility());
        assertEquals("Desk speaker", text(speaker, R.id.device_name));
        assertEquals(View.VISIBLE, speaker.findViewById(R.id.device_bluetooth).getVisibility());

        // Close the guidance, then pick the speaker.
        ((DialogFragment) page.getFragmentManager()
                .findFragmentByTag("guidance_for_search_page_dialog")).dismiss();
        list.performItemClick(speaker, 1, 1);
        ShadowLooper.idleMainLooper();
        DialogFragment setup = (DialogFragment) page.getFragmentManager()
                .findFragmentByTag("device_setup_dialog");
        assertNotNull(setup);
        ((AlertDialog) setup.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(page::isFinishing);

        Intent configured = null;
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            if ("com.sonymobile.smartconnect.DEVICE_CONFIGURED".equals(i.getAction())) {
                configured = i;
            }
        }
        assertEquals("Desk speaker",
                configured.getStringExtra("com.sonymobile.smartconnect.EXTRA_DEVICE_DISPLAY_NAME"));
        assertEquals("00:11:22:33:44:55",
                configured.getStringExtra("com.sonymobile.smartconnect.EXTRA_DEVICE_UNIQUE_ID"));
        assertEquals(4, configured.getIntExtra("com.sonymobile.smartconnect.EXTRA_CONNECTION_TYPE", 0));
    }

    @Test
    public void openingThePageGuidesTurnsRadiosOnAndSearches() throws Exception {
        android.bluetooth.BluetoothAdapter adapter =
                android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        android.net.wifi.WifiManager wifi = mApp.getSystemService(android.net.wifi.WifiManager.class);
        wifi.setWifiEnabled(false);

        ActivityController<DeviceSearchPageActivity> controller = Robolectric.buildActivity(
                DeviceSearchPageActivity.class, new Intent(mApp, DeviceSearchPageActivity.class))
                .setup();
        DeviceSearchPageActivity page = controller.get();
        assertNotNull(page.getFragmentManager().findFragmentByTag("guidance_for_search_page_dialog"));
        View noDevice = page.findViewById(R.id.no_device_found);
        assertEquals(View.INVISIBLE, noDevice.getVisibility());

        waitFor(adapter::isEnabled);
        assertTrue(wifi.isWifiEnabled());
        waitFor(() -> "Wi-Fi and Bluetooth were turned on to search for devices".equals(
                String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        // Discovery ends with nothing found.
        waitFor(adapter::isDiscovering);
        mApp.sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitFor(() -> noDevice.getVisibility() == View.VISIBLE);
        assertEquals(0, page.getListView().getAdapter().getCount());
    }
}
