/*
 * Scans NFC app tags through NfcHandlerActivity and checks what is stored and sent. Depending on
 * the case, that is the accessory and its NFC row, an APPTAG broadcast to the receiver registered
 * for the tag's package, or an install request when no receiver exists. scan builds the NDEF
 * intent and idles the looper; the helpers then read the recorded broadcasts and count the rows
 * under NFC_DATA_URI. installTagReceiver registers a package and receiver on the package manager
 * shadow, and is called before a scan whenever the receiver should be found.
 */
package com.sonyericsson.extras.liveware.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.asf.NfcHandlerActivity;
import com.sonyericsson.extras.liveware.db.AccessoryProvider;
import com.sonyericsson.extras.liveware.utils.AccessoryUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTagsTest {

    /**
     * The receiver that installTagReceiver registers for the APPTAG action; stored and broadcast
     * components are compared against it.
     */
    private static final ComponentName TAG_RECEIVER =
            new ComponentName("com.example.tags", "com.example.tags.TagReceiver");

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /** A tag scan as the phone delivers it to NfcHandlerActivity. */
    private void scan(String uri) {
        // The URI's UTF-8 bytes serve as both the record type and the payload of a single
        // TNF_ABSOLUTE_URI record, with an empty id.
        byte[] bytes = uri.getBytes(StandardCharsets.UTF_8);
        NdefMessage message = new NdefMessage(new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, bytes,
                new byte[0], bytes));
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
        // Each scan builds a new activity from ACTION_NDEF_DISCOVERED and the message array, then
        // idles the looper so posted work finishes.
        Robolectric.buildActivity(NfcHandlerActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
    }

    /**
     * APPTAG broadcasts in the order they were sent, so index 0 is from the first scan that
     * reached a receiver.
     */
    private List<Intent> tagBroadcasts() {
        List<Intent> result = new ArrayList<Intent>();
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            if ("com.sonyericsson.extras.APPTAG".equals(i.getAction())) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Counts the rows under NFC_DATA_URI; the cursor is closed even if getCount throws.
     */
    private int nfcRows() {
        Cursor c = mApp.getContentResolver().query(AccessoryProvider.NFC_DATA_URI, null, null,
                null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Installs the package, adds the receiver component and gives it an APPTAG intent filter, so a
     * lookup by that action in the tag's package finds it.
     */
    private void installTagReceiver() {
        PackageInfo info = new PackageInfo();
        info.packageName = TAG_RECEIVER.getPackageName();
        shadowOf(mApp.getPackageManager()).installPackage(info);
        shadowOf(mApp.getPackageManager()).addReceiverIfNotPresent(TAG_RECEIVER);
        shadowOf(mApp.getPackageManager()).addIntentFilterForReceiver(TAG_RECEIVER,
                new IntentFilter("com.sonyericsson.extras.APPTAG"));
    }

    @Test
    public void aTagIsStoredOnceAndEachScanReachesItsReceiver() throws Exception {
        installTagReceiver();
        // The segments after the A2 concept are product id 5, name Desk, tag code 7 and the
        // companion package.
        scan("content://com.sonyericsson.extras.liveware/A2/5/Desk/7/com.example.tags");

        // The name segment becomes the accessory name used in this lookup.
        Accessory tag = AccessoryManager.getInstance(mApp).getAccessoriesByName("Desk").get(0);
        assertEquals(Accessory.BEARER_NFC, tag.getBearerType());
        assertEquals(Accessory.TYPE_NFC_KEY_TAG, tag.getType());
        assertEquals("5", tag.getNfcData().getProductId());
        Feature tags = tag.getFeature(Feature.FEATURE_APPTAGS);
        assertEquals("com.example.tags", tags.getCompanionPkg());
        assertEquals(TAG_RECEIVER, tags.getComponentName());
        // The broadcast is addressed straight to the receiver and carries the tag code, name and
        // product id as extras.
        Intent first = tagBroadcasts().get(0);
        assertEquals(TAG_RECEIVER, first.getComponent());
        assertEquals(7, first.getIntExtra("com.sonyericsson.extras.extra.TAG_CODE", 0));
        assertEquals("Desk", first.getStringExtra("com.sonyericsson.extras.extra.ACCESSORY_NAME"));
        assertEquals("5", first.getStringExtra("com.sonyericsson.extras.extra.ACCESSORY_ID"));

        // Only the tag code differs, so the scan matches the stored tag: there is still one NFC
        // row and one accessory, and the new code 9 reaches the receiver.
        scan("content://com.sonyericsson.extras.liveware/A2/5/Desk/9/com.example.tags");
        assertEquals(1, nfcRows());
        assertEquals(1, AccessoryManager.getInstance(mApp).getAccessoriesByName("Desk").size());
        assertEquals(9, tagBroadcasts().get(1).getIntExtra(
                "com.sonyericsson.extras.extra.TAG_CODE", 0));
    }

    @Test
    public void aTagWithoutItsAppIsStoredAndAsksForTheInstall() throws Exception {
        // No name segment: the name comes from the product id's entry in the accessory list.
        scan("content://com.sonyericsson.extras.liveware/a2/1/3/com.example.tags");
        // The four segments a2/1/3/package give product id 1 and tag code 3; the lowercase concept
        // is accepted like A2.
        Accessory tag = AccessoryManager.getInstance(mApp).getAccessoriesByName("App tag").get(0);
        assertEquals("1", tag.getNfcData().getProductId());
        // Without an installed receiver the feature has no component, no APPTAG broadcast goes
        // out, and an install activity is started for the app tags feature.
        assertNull(tag.getFeature(Feature.FEATURE_APPTAGS).getComponentName());
        assertTrue(tagBroadcasts().isEmpty());
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AccessoryUtils.INSTALL_INTENT, install.getAction());
        assertEquals(Feature.FEATURE_APPTAGS,
                install.getIntExtra("com.sonyericsson.extras.liveware.extra.feature_type", 0));

        // Once the app is there, the next scan stores its receiver and reaches it.
        installTagReceiver();
        // A new tag code on the same tag adds no row. The Accessory object read earlier then
        // reports the receiver, and the first APPTAG broadcast of this test carries code 4.
        scan("content://com.sonyericsson.extras.liveware/a2/1/4/com.example.tags");
        assertEquals(1, nfcRows());
        assertEquals(TAG_RECEIVER, tag.getFeature(Feature.FEATURE_APPTAGS).getComponentName());
        assertEquals(4, tagBroadcasts().get(0).getIntExtra(
                "com.sonyericsson.extras.extra.TAG_CODE", 0));
    }

    @Test
    public void rejectedUrisStoreNothing() {
        installTagReceiver();
        String base = "content://com.sonyericsson.extras.liveware/";
        // Each URI breaks one rule; none of them may add an NFC row or send an APPTAG broadcast,
        // even with the receiver installed.
        scan(base + "x2/1/7/com.example.tags");            // unknown concept
        scan(base + "a2/1/7");                             // too few segments
        scan(base + "a2/1/7/com.example.tags/extra");      // too many segments
        scan(base + "a2/1/seven/com.example.tags");        // tag code not a number
        scan(base + "b4/1/7/com.example.tags");            // launch tags are not handled
        scan(base + "a2/9/7/com.example.tags");            // no name for this product
        assertEquals(0, nfcRows());
        assertTrue(tagBroadcasts().isEmpty());
    }
}
