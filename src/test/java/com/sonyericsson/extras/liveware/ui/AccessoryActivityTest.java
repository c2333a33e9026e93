/*
 * Drives AccessoryActivity under Robolectric against the shared AccessoryManager. Each test
 * registers a Bluetooth speaker with app-launch and live-key features, opens the screen with an
 * intent, and then checks the views, the stored feature states, the started intents and the
 * options menu. The screen stays open for an id extra sent with ACTION_START_ACCY_VIEW, or for a
 * known EXTRA_ACCESSORY_NAME. Every other combination tried must finish it. The tests also follow
 * app selection through ApplicationSelectionActivity, and the store fallback for a missing
 * companion package, which is taken up once a PACKAGE_ADDED broadcast arrives.
 */
package com.sonyericsson.extras.liveware.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.BtData;
import com.sonyericsson.extras.liveware.accessory.Feature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccessoryActivityTest {

    /**
     * Fake app whose activity the selection test registers, with a filter for the app-launch
     * action, so it becomes the only candidate.
     */
    private static final ComponentName PLAYER =
            new ComponentName("com.example.player", "com.example.player.Main");

    private Application mApp;
    private AccessoryManager mManager;

    /**
     * Both fields are refreshed before each test from the Robolectric application, and the manager
     * comes from its getInstance singleton accessor.
     */
    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mManager = AccessoryManager.getInstance(mApp);
    }

    /**
     * App launch listens for the ATTACHED action with optional app selection. Live key names
     * com.example.keys as its companion package, which is not installed unless a test installs it.
     * Only the removable flag varies; the last test uses it to show or hide the remove menu item.
     */
    private Accessory addSpeaker(boolean removable) {
        List<Feature> features = new ArrayList<Feature>();
        features.add(new Feature(Feature.FEATURE_APPLAUNCH, null, null,
                "com.sonyericsson.extras.ATTACHED", Feature.APPSELECTION_OPTIONAL, null));
        features.add(new Feature(Feature.FEATURE_LIVEKEY, null, null,
                "com.sonyericsson.extras.livekey", Feature.APPSELECTION_OPTIONAL,
                "com.example.keys"));
        return mManager.addAccessory("Speaker", "Living room", "generic_extra",
                Accessory.BEARER_BT, Accessory.TYPE_AUDIO_DEVICE, false, removable, false,
                features, null, new BtData("00:11:22:33:44:55"), null);
    }

    /**
     * An explicit component is set so any intent, even one with no action, is delivered to
     * AccessoryActivity. setup() drives the activity through creation to a resumed, visible state.
     */
    private ActivityController<AccessoryActivity> open(Intent intent) {
        intent.setComponent(new ComponentName(mApp, AccessoryActivity.class));
        return Robolectric.buildActivity(AccessoryActivity.class, intent).setup();
    }

    /**
     * The id goes under the literal extra key, paired with the action the screen accepts for
     * lookups by id.
     */
    private static Intent byId(Accessory acc) {
        return new Intent(AccessoryActivity.ACTION_START_ACCY_VIEW)
                .putExtra("com.sonyericsson.extras.liveware.extra.accessory", acc.getId());
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    /**
     * Checks the title, the icon, a section for each of the speaker's two features and none for
     * smart launch or tag key, then opens the screen a second time by name.
     */
    @Test
    public void showsTheAccessoryAndOneSectionPerFeature() {
        Accessory acc = addSpeaker(true);
        AccessoryActivity activity = open(byId(acc)).get();
        assertFalse(activity.isFinishing());
        assertEquals("Living room",
                ((TextView) activity.findViewById(R.id.AccyScreenAccyTitle)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.AccyScreenAccyRowImage)).getDrawable());
        assertNotNull(activity.findViewById(R.id.AccyScreenAppLaunchConfiguration));
        View keys = activity.findViewById(R.id.AccyScreenLiveKeyConfiguration);
        assertNotNull(keys);
        assertNull(activity.findViewById(R.id.AccyScreenSmartLaunchConfiguration));
        assertNull(activity.findViewById(R.id.AccyScreenTagKeyConfiguration));
        // The app-key companion is missing, so it is offered for download.
        View appRow = keys.findViewById(R.id.AccyScreenFeatureAppRow);
        // The header shows the companion's package name because no app matching it is installed.
        assertEquals("com.example.keys", text(appRow, R.id.ASFRowHeader).getText().toString());

        // By name, as other apps open it.
        Intent byName = new Intent().putExtra(AccessoryActivity.EXTRA_ACCESSORY_NAME, "Speaker");
        assertEquals(acc.getId(), open(byName).get().getCurrentAccessory().getId());
    }

    @Test
    public void unknownAccessoriesAndForeignActionsCloseTheScreen() {
        Accessory acc = addSpeaker(true);
        // 9999 is assumed not to be a registered id, so the lookup fails and the screen closes.
        assertTrue(open(new Intent(AccessoryActivity.ACTION_START_ACCY_VIEW)
                .putExtra("com.sonyericsson.extras.liveware.extra.accessory", 9999))
                .get().isFinishing());
        assertTrue(open(new Intent().putExtra(AccessoryActivity.EXTRA_ACCESSORY_NAME, "Nobody"))
                .get().isFinishing());
        // A valid id still closes the screen when the action is ACTION_VIEW.
        assertTrue(open(new Intent(Intent.ACTION_VIEW)
                .putExtra("com.sonyericsson.extras.liveware.extra.accessory", acc.getId()))
                .get().isFinishing());
        // No action and no extras at all.
        assertTrue(open(new Intent()).get().isFinishing());
    }

    /**
     * Each enabler click flips the stored feature state and retints the feature's action row to
     * match.
     */
    @Test
    public void enablersSwitchTheFeatureAndTheTint() {
        Accessory acc = addSpeaker(true);
        AccessoryActivity activity = open(byId(acc)).get();
        View launch = activity.findViewById(R.id.AccyScreenAppLaunchConfiguration);
        View enabler = launch.findViewById(R.id.AccyScreenFeatureEnabler);
        View action = launch.findViewById(R.id.AccyScreenFeatureActionRow);
        int enabledColor = mApp.getColor(R.color.row_header_color);
        int disabledColor = mApp.getColor(R.color.disabled_tint);
        assertTrue(((CheckBox) enabler.findViewById(R.id.ASFRowCheckbox)).isChecked());
        assertEquals(enabledColor, text(action, R.id.ASFRowHeader).getCurrentTextColor());

        // Disabling stores STATE_DISABLED in the manager, unchecks the box, tints the action
        // header with the disabled color and makes the action row unclickable.
        enabler.performClick();
        assertEquals(Feature.STATE_DISABLED,
                mManager.getAccessory(acc.getId()).getFeature(Feature.FEATURE_APPLAUNCH).getState());
        assertFalse(((CheckBox) enabler.findViewById(R.id.ASFRowCheckbox)).isChecked());
        assertEquals(disabledColor, text(action, R.id.ASFRowHeader).getCurrentTextColor());
        assertFalse(action.isClickable());

        // A second click restores STATE_ENABLED and the enabled header color.
        enabler.performClick();
        assertEquals(Feature.STATE_ENABLED,
                mManager.getAccessory(acc.getId()).getFeature(Feature.FEATURE_APPLAUNCH).getState());
        assertEquals(enabledColor, text(action, R.id.ASFRowHeader).getCurrentTextColor());

        View keyEnabler = activity.findViewById(R.id.AccyScreenLiveKeyConfiguration)
                .findViewById(R.id.AccyScreenFeatureEnabler);
        keyEnabler.performClick();
        // Checked through the Accessory object that addSpeaker returned, not through a fresh
        // lookup in the manager.
        assertFalse(acc.isFeatureEnabled(Feature.FEATURE_LIVEKEY));
    }

    /**
     * Selection works end to end: PLAYER is registered before the screen opens, so the selection
     * list holds exactly that one app.
     */
    @Test
    public void selectingAnAppMakesItTheDefaultAndMissingCompanionsAreOffered() {
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(PLAYER);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(PLAYER,
                new IntentFilter("com.sonyericsson.extras.ATTACHED"));
        Accessory acc = addSpeaker(true);
        ActivityController<AccessoryActivity> controller = open(byId(acc));
        AccessoryActivity activity = controller.get();

        activity.findViewById(R.id.AccyScreenAppLaunchConfiguration)
                .findViewById(R.id.AccyScreenFeatureActionRow).performClick();
        // Clicking the action row starts ApplicationSelectionActivity, which is then built from
        // the recorded intent.
        Intent selection = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplicationSelectionActivity.class.getName(),
                selection.getComponent().getClassName());
        ApplicationSelectionActivity select =
                Robolectric.buildActivity(ApplicationSelectionActivity.class, selection).setup().get();
        assertEquals(1, select.getListAdapter().getCount());
        View row = select.getListAdapter().getView(0, null, select.getListView());
        // Picking the single row saves the choice and finishes the selection screen.
        select.getListView().performItemClick(row, 0, 0);
        assertTrue(select.isFinishing());

        // Pausing and resuming makes the screen reread the feature, so the app row now shows
        // PLAYER's class name.
        controller.pause().resume();
        View appRow = activity.findViewById(R.id.AccyScreenAppLaunchConfiguration)
                .findViewById(R.id.AccyScreenFeatureAppRow);
        assertEquals(PLAYER.getClassName(), text(appRow, R.id.ASFRowHeader).getText().toString());

        // The app key's companion is not installed: its row opens the store page and waits.
        activity.findViewById(R.id.AccyScreenLiveKeyConfiguration)
                .findViewById(R.id.AccyScreenFeatureAppRow).performClick();
        // With the companion missing, the row opens its store page by package id.
        assertEquals(Uri.parse("market://details?id=com.example.keys"),
                shadowOf(activity).getNextStartedActivity().getData());
        ComponentName keys = new ComponentName("com.example.keys", "com.example.keys.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = keys.getPackageName();
        // The package, its activity and a live-key filter must all exist before the broadcast, so
        // the screen can resolve a component when it reacts.
        shadowOf(mApp.getPackageManager()).installPackage(info);
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(keys);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(keys,
                new IntentFilter("com.sonyericsson.extras.livekey"));
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.example.keys")));
        // Runs the queued broadcast on the main looper. After that the feature holds the
        // companion's component and is enabled.
        ShadowLooper.idleMainLooper();
        Feature key = acc.getFeature(Feature.FEATURE_LIVEKEY);
        assertEquals(keys, key.getComponentName());
        assertEquals(Feature.STATE_ENABLED, key.getState());
    }

    /**
     * Calls both the create and prepare steps, so the menu reflects the current accessory as the
     * activity would show it.
     */
    private static RoboMenu menuOf(AccessoryActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Menu.FIRST is the remove item. It appears only for a removable accessory and goes through a
     * confirmation dialog.
     */
    @Test
    public void removeAccessoryFromTheMenu() {
        Accessory acc = addSpeaker(true);
        ActivityController<AccessoryActivity> controller = open(byId(acc));
        AccessoryActivity activity = controller.get();
        assertNotNull(menuOf(activity).findItem(android.view.Menu.FIRST));
        activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming, then idling the looper, lets the removal run: the screen finishes and the
        // manager no longer knows the id.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertNull(mManager.getAccessory(acc.getId()));

        // A non-removable speaker gets no remove item.
        Accessory fixed = addSpeaker(false);
        AccessoryActivity fixedScreen = open(byId(fixed)).get();
        assertNull(menuOf(fixedScreen).findItem(android.view.Menu.FIRST));
    }
}
