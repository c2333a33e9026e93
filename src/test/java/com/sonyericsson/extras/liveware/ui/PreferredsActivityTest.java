/*
 * Covers launching an accessory's app when no connect-launch default exists.
 * PackageUtils.launchApp then starts PreferredsActivity, which lists the apps answering the
 * feature's intent action followed by a check box footer. Picking a row starts that app with the
 * accessory's bearer and address as extras and finishes the screen. With the box checked, the pick
 * is also saved as the default that getConnectLaunchDefault returns.
 */
package com.sonyericsson.extras.liveware.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.BtData;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.utils.PackageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferredsActivityTest {

    /**
     * The only app registered for the ATTACHED action, so it becomes the only candidate row.
     */
    private static final ComponentName PLAYER =
            new ComponentName("com.example.player", "com.example.player.Main");

    @Test
    public void pickingAnAppLaunchesItAndCanMakeItTheDefault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installed package, activity and intent filter are all registered, so the package manager
        // can resolve PLAYER for the action.
        PackageInfo info = new PackageInfo();
        info.packageName = PLAYER.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(PLAYER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(PLAYER,
                new IntentFilter("com.sonyericsson.extras.ATTACHED"));

        List<Feature> features = new ArrayList<Feature>();
        features.add(new Feature(Feature.FEATURE_APPLAUNCH, null, null,
                "com.sonyericsson.extras.ATTACHED", Feature.APPSELECTION_OPTIONAL, null));
        // The app-launch feature names no component, which is why there is no default yet.
        Accessory acc = AccessoryManager.getInstance(app).addAccessory("Speaker", "Speaker", null,
                Accessory.BEARER_BT, Accessory.TYPE_AUDIO_DEVICE, true, true, false, features,
                null, new BtData("00:11:22:33:44:55"), null);
        assertNull(PackageUtils.getConnectLaunchDefault(app, acc));

        // Without a default, launching the accessory's app lets the user pick.
        PackageUtils.launchApp(app, acc);
        // launchApp was given the application context, so the started intent is recorded on the
        // application's shadow.
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(PreferredsActivity.class.getName(), pick.getComponent().getClassName());

        ActivityController<PreferredsActivity> controller =
                Robolectric.buildActivity(PreferredsActivity.class, pick).setup();
        PreferredsActivity activity = controller.get();
        // The screen's content view is the list itself. One app row plus the footer gives a count
        // of 2.
        ListView list = (ListView) shadowOf(activity).getContentView();
        // The candidate apps, then the check box footer.
        assertEquals(2, list.getCount());
        ((CheckBox) list.findViewById(R.id.Checky)).setChecked(true);
        // Row 0 is PLAYER. The box was checked before the click so the choice is also saved.
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);

        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(PLAYER, launched.getComponent());
        // Bearer and Address carry the values from the accessory's bearer and BtData set when it
        // was added.
        assertEquals(Accessory.BEARER_BT, launched.getIntExtra("Bearer", 0));
        assertEquals("00:11:22:33:44:55", launched.getStringExtra("Address"));
        assertTrue(activity.isFinishing());
        // The saved default now resolves to PLAYER, where before the pick it was null.
        assertEquals(PLAYER, PackageUtils.getConnectLaunchDefault(app, acc).getComponentName());
    }
}
