/*
 * Shows one accessory's configuration screen and lets the user change how its features launch
 * apps. onCreate resolves the accessory from the intent, by numeric id or else by name, and
 * finishes when none is found. Each onResume inflates a fresh screen and calls
 * refreshAccessoryView, which re-reads the accessory from AccessoryManager and rebuilds up to four
 * feature sections. Each section uses a ConfigurationBuilder whose variant comes from
 * getAppVariant, and a ConfigurationCallback that turns row clicks into app launches, market
 * installs or feature state changes. The options menu can remove the accessory through a dialog
 * whose listener deletes it and finishes.
 */
package com.sonyericsson.extras.liveware.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.asf.InstallReceiver;
import com.sonyericsson.extras.liveware.utils.AccessoryUtils;
import com.sonyericsson.extras.liveware.utils.ApplicationData;
import com.sonyericsson.extras.liveware.utils.Dbg;
import com.sonyericsson.extras.liveware.utils.MarketUtils;
import com.sonyericsson.extras.liveware.utils.NotificationUtils;
import com.sonyericsson.extras.liveware.utils.PackageUtils;
import com.sonyericsson.extras.liveware.utils.TestDialogManager;
import com.sonyericsson.extras.liveware.utils.UIUtils;

import java.util.List;

/*
 * The activity shows the options for an accessory: smart launch, connect launch,
 * app key and app tag configuration.
 */
public class AccessoryActivity extends Activity {

    /**
     * onCreate accepts an intent whose action is null or equal to this value. Any other action
     * finishes the activity.
     */
    public static final String ACTION_START_ACCY_VIEW = "com.sonyericsson.extras.liveware.START_ACCY_VIEW";

    /**
     * Name extra used only as a fallback, when the integer accessory id extra is absent or -1.
     */
    public static final String EXTRA_ACCESSORY_NAME =
            "com.sonyericsson.extras.liveware.extra.ACCESSORY_NAME";

    /**
     * The accessory being shown. It stays null until onCreate resolves it, and refreshAccessory
     * replaces it with a fresh lookup on every resume. Whenever it ends up null, the activity
     * finishes.
     */
    private Accessory mCurrentAcc = null;

    // Options variables
    private static final int OPTIONS_MENU_REMOVE_ACCESSORY = Menu.FIRST;

    /**
     * Dialog id that onCreateDialog maps to the remove confirmation. The remove menu item opens it
     * through showDialog.
     */
    private static final int DLG_REMOVE = 1;

    /**
     * Every dialog returned from onCreateDialog is passed to this manager together with its id.
     */
    public TestDialogManager testDialogManager = new TestDialogManager();

    /**
     * Root view of the screen, inflated anew in each onResume. renderAccessoryRow fills the
     * accessory row inside it.
     */
    private View mAccyScreen;

    /**
     * Shared accessory store, used for lookups by id, feature updates and removal.
     */
    private AccessoryManager mAccessoryManager;

    /**
     * Variant codes returned by getAppVariant. They decide which callback and which rows a feature
     * section gets, and whether it is built at all.
     */
    private static final int APPLICATION_VARIANT_DOWNLOAD = 0;

    private static final int APPLICATION_VARIANT_INSTALLED = 1;

    private static final int APPLICATION_VARIANT_PLUGINS = 2;

    // Configure
    private static final int APPLICATION_VARIANT_SELECT = 3;

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onCreate(android.os.Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UIUtils.setDefaultTheme(this);

        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // An explicit launch with no action is allowed through. Only a different, non-null action
        // is rejected.
        if (i.getAction() != null && !i.getAction().equals(ACTION_START_ACCY_VIEW)) {
            finish();
            return;
        }

        // Low-density screens are locked to portrait.
        if (UIUtils.isLDPI(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mAccessoryManager = AccessoryManager.getInstance(getBaseContext());

        // Try to use id
        final int accyID = i.getIntExtra("com.sonyericsson.extras.liveware.extra.accessory", -1);
        // -1 is the default passed to getIntExtra, so it means the id extra was missing.
        if (accyID == -1) {
            // That didn't work, fallback to name
            final String accyName = i.getStringExtra(EXTRA_ACCESSORY_NAME);
            if (accyName == null) {
                // No id, or name, so the activity cannot continue
                finish();
                return;
            }
            // Find an accessory with the same name and which is connected
            List<Accessory> list = AccessoryUtils.getAllWithName(this, accyName);
            // A connected accessory is preferred over disconnected ones with the same name. With
            // names matching [A disconnected, B connected], B is chosen. With neither connected, A
            // is chosen. A null or empty list leaves mCurrentAcc null, which triggers the finish
            // below.
            if (list != null && list.size() != 0) {
                for (final Accessory accy : list) {
                    if (accy.isConnected()) {
                        mCurrentAcc = accy;
                        // Found one
                        break;
                    }
                }
                // No match was connected, so the first entry of the list is used.
                if (mCurrentAcc == null) {
                    // Not connected, just use the first
                    mCurrentAcc = list.get(0);
                }
            }
        } else {
            // Use the ID we received
            mCurrentAcc = mAccessoryManager.getAccessory(accyID);
        }

        // Null here covers an unknown id, a name with no matches, or no identifying extra at all.
        if (mCurrentAcc == null) {
            // Couldn't look up accy, the activity
            // cannot continue at this point
            finish();
        } else {
            // Hide the notification
            NotificationUtils.hideConnectionNotification(this, mCurrentAcc);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent is not applied to this instance. The activity restarts itself, so
        // onCreate's lookup runs again with the new extras instead of reusing mCurrentAcc.
        super.onNewIntent(intent);
        // Restart with the new intent
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the disabled tint from the app icon of each section. clearFilter ignores ids
        // whose section was never built.
        clearFilter(R.id.AccyScreenSmartLaunchConfiguration);
        clearFilter(R.id.AccyScreenAppLaunchConfiguration);
        clearFilter(R.id.AccyScreenLiveKeyConfiguration);
        clearFilter(R.id.AccyScreenTagKeyConfiguration);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume, if acc has been removed this will be handled here
        // And in that case it will finish

        mAccyScreen = View.inflate(this, R.layout.accessory_screen, null);
        // A new content view replaces the previous one on every resume, so the sections reflect
        // any change made while the activity was stopped.
        setContentView(mAccyScreen);
        // If the accessory disappeared meanwhile, this call finishes the activity instead of
        // rendering.
        refreshAccessoryView();

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DLG_REMOVE:
                dialog = createRemoveDialog();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        // Runs for both branches, so ids not handled here are also passed to the manager with
        // whatever super returned.
        testDialogManager.manage(id, dialog);

        return dialog;
    }

    /**
     * Creates the remove dialog.
     * @return the dialog to show.
     */
    private Dialog createRemoveDialog() {
        // When the listener runs, it removes the accessory and finishes the activity.
        return UIUtils.createRemoveDialog(this,
                new OnRemoveListener());

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // RTL handling is applied every time the dialog is prepared, not only when it is created.
        UIUtils.applyRTL(dialog);
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The remove item is added only when the accessory is removable at the moment the menu is
        // first created.
        if (mCurrentAcc != null && mCurrentAcc.isRemovable())
        {
            MenuItem item = menu.add(Menu.FIRST, OPTIONS_MENU_REMOVE_ACCESSORY,
                    Menu.NONE, R.string.remove_accessory);
            item.setIcon(R.drawable.icon_removeaccessory);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Hides the remove item again if the accessory is no longer removable. This method only
        // removes the item and never adds it back.
        if (mCurrentAcc != null && !mCurrentAcc.isRemovable())
        {
            menu.removeItem(OPTIONS_MENU_REMOVE_ACCESSORY);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The remove item opens the confirmation dialog. Any other id is only logged. Both paths
        // still return the superclass result.
        switch (item.getItemId()) {
            case OPTIONS_MENU_REMOVE_ACCESSORY:
                showDialog(DLG_REMOVE);
                break;

            default:
                if (Dbg.e()) {
                    Dbg.e("Illegal menu item.");
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void refreshAccessoryView() {
        // This may set mCurrentAcc to null and call finish(), which is why the null check follows
        // it.
        refreshAccessory();

        if (mCurrentAcc != null) {
            UIUtils.setTitle(this, getString(R.string.accy_view_title));

            renderAccessoryRow(mAccyScreen);

            ViewGroup list = (ViewGroup)this.findViewById(R.id.AccyScreenList);

            // Clear previous state
            int removeChild = list.getChildCount() - 1;
            // Removes children from the end down to index 1, so only the first child of the list
            // survives. With 5 children, indices 4, 3, 2 and 1 are removed, leaving 1. Stale
            // sections and dividers from the previous render are dropped this way.
            while (removeChild >= 1) {
                list.removeViewAt(removeChild);
                removeChild--;
            }
            // Child count before any section is appended, compared afterwards to tell whether any
            // section was built.
            int before = list.getChildCount();

            // Call order fixes the on-screen order of the sections, because each render method
            // appends its section to AccyScreenList. A method whose feature is missing, or whose
            // variant is not handled, appends nothing.
            renderSmartLaunch();
            renderAppLaunch();
            renderLiveKey();
            renderAppTags();

            int after = list.getChildCount();
            // A trailing divider is added only when at least one section was appended.
            if (before < after) {
                getLayoutInflater().inflate(R.layout.divider, list);
            }

            // Apply RTL support.
            UIUtils.applyRTL(this, mAccyScreen);
        } else {
            // Finish the activity, since the accessory was removed or could
            // not be found.
            finish();
        }
    }

    private void renderAccessoryRow(View accyScreen) {
        View acc = accyScreen.findViewById(R.id.AccyScreenAccyRow);

        // The accessory icon and its user-defined name fill the top row of the screen.
        Drawable accDrawable = AccessoryUtils.getIcon(this, mCurrentAcc, true);

        ImageView accImage = (ImageView)acc.findViewById(R.id.AccyScreenAccyRowImage);
        accImage.setImageDrawable(accDrawable);

        TextView txtView = (TextView)accyScreen.findViewById(R.id.AccyScreenAccyTitle);
        txtView.setText(mCurrentAcc.getUserDefName());
    }

    private void launchApplicationSelection(int selection) {
        ApplicationSelectionActivity.launchApplicationSelection(this, mCurrentAcc, selection,
                false);
    }

    @SuppressWarnings("synthetic-access")
    private void prepareDownloadConfiguration(ConfigurationBuilder b, final int featureType) {
        // Download variant: the app block is hidden and the action row carries the download
        // strings. Clicking the action opens the market info for the feature's companion package
        // and registers an install receiver for this accessory and feature type.
        b.setAppVisible(false);
        b.setActionStrings(R.string.accy_view_download, R.string.accy_view_download_info);
        b.setConfigurationCallback(new AbsConfigurationCallback() {
            @Override
            public void onActionClicked() {
                // The feature is looked up when the action is clicked, using mCurrentAcc as it is
                // at that moment.
                Feature f = mCurrentAcc.getFeature(featureType);

                MarketUtils.launchInfo(AccessoryActivity.this, f.getCompanionPkg());
                InstallReceiver.runInstallReceiver(
                        AccessoryActivity.this,
                        f.getCompanionPkg(), mCurrentAcc.getId(),
                        f.getType(), false);
            }
        });
    }

    /**
     * Server side smart launch support.
     */
    @SuppressWarnings("synthetic-access")
    private void renderSmartLaunch() {

        // The smart launch feature is rendered as this section. Its variant decides which
        // callback and rows are used.
        if (mCurrentAcc.hasFeature(Feature.FEATURE_SMARTLAUNCH)) {
            // Smart launch section. Header 0 shows the text-less header, and the enabler row is
            // hidden. The app block shows the default app for smart launch, or the no-default
            // string when there is none.
            ConfigurationBuilder b = new ConfigurationBuilder();
            b.setId(R.id.AccyScreenSmartLaunchConfiguration);
            b.setHeader(0);
            b.setEnablerEnabled(false); // At this point enabling is not needed
            b.setAppData(PackageUtils.getDefault(this, mCurrentAcc, Feature.FEATURE_SMARTLAUNCH));
            b.setAppDescription(R.string.app_launch_info);
            b.setNoAppString(R.string.app_launch_info_no_default);

            // Only the download, installed and plugins variants build a section. The select
            // variant reaches the default branch, which logs and returns without adding anything
            // to the list.
            int variant = getAppVariant(Feature.FEATURE_SMARTLAUNCH);
            switch (variant) {
                case APPLICATION_VARIANT_DOWNLOAD:
                    prepareDownloadConfiguration(b, Feature.FEATURE_SMARTLAUNCH);
                    break;
                case APPLICATION_VARIANT_INSTALLED:
                    b.setConfigurationCallback(new AbsConfigurationCallback() {
                        @Override
                        public void onAppClicked(ApplicationData appData, boolean download) {
                            // Installed variant: a click opens the app's settings activity if one
                            // exists and can be launched. Otherwise it launches the app itself.
                            if (!tryStartSettings(appData)) {
                                tryLaunch(appData);
                            }
                        }
                    });
                    // No action row for host apps
                    b.setActionEnabled(false);
                    // Marks a host app. build then hides the settings row and replaces the app
                    // row's texts with the generic host app header and description.
                    b.setHostApp(true);

                    break;
                case APPLICATION_VARIANT_PLUGINS:
                    b.setConfigurationCallback(new AbsConfigurationCallback() {
                        @Override
                        public void onAppClicked(ApplicationData appData, boolean download) {
                            tryLaunch(appData);
                        }

                        @Override
                        public void onActionClicked() {
                            launchApplicationSelection(
                                    ApplicationSelectionActivity.SELECTION_PLUGINS);
                        }
                    });
                    // Passing null still sets mActionIconSet, so build explicitly clears the
                    // action icon instead of keeping the layout's own image.
                    b.setActionIcon(null);
                    b.setActionStrings(R.string.plugins, R.string.search_and_view);

                    break;
                default:
                    if (Dbg.e()) {
                        Dbg.e("Unexpected variant for smart launch: " + variant);
                    }
                    return;
            }

            ViewGroup list = (ViewGroup)this.findViewById(R.id.AccyScreenList);

            b.build(list);
        }
    }

    /**
     * New connect launch support.
     */
    @SuppressWarnings("synthetic-access")
    private void renderAppLaunch() {

        // Connect launch section. It is built only when getAppVariant returns the select variant.
        // Any other variant is logged and produces no section.
        if (mCurrentAcc.hasFeature(Feature.FEATURE_APPLAUNCH)) {
            // Connect launch is built only in the select variant. Every other variant logs and
            // leaves no section.
            if (getAppVariant(Feature.FEATURE_APPLAUNCH) != APPLICATION_VARIANT_SELECT) {
                if (Dbg.e()) {
                    Dbg.e("Currently does not handle host apps for connect launch");
                }
            } else {
                ConfigurationBuilder b = new ConfigurationBuilder();
                b.setId(R.id.AccyScreenAppLaunchConfiguration);

                b.setEnablerString(R.string.accy_view_app_launch_enable_v2);
                b.setHeader(R.string.app_launch);
                b.setActionStrings(R.string.accy_view_set_and_search,
                        R.string.accy_view_set_and_search_info);

                // Implements every callback method, because this section has a working enabler
                // whose state comes from the accessory's feature.
                b.setConfigurationCallback(new ConfigurationCallback() {
                    @Override
                    public void onEnablerClicked() {
                        // Writes disabled when the feature is currently enabled and enabled
                        // otherwise. build() then re-reads isEnabled to refresh the checkbox and
                        // row tint.
                        setConnectLaunchState(isAppLaunchEnabled() ? Feature.STATE_DISABLED
                                : Feature.STATE_ENABLED);
                    }

                    @Override
                    public void onAppClicked(ApplicationData appData, boolean download) {
                        // download is the builder's mShowDownload flag, which is true only when
                        // addDownloadApp replaced the app data with an uninstalled companion
                        // package.
                        if (download) {
                            MarketUtils.launchInfo(AccessoryActivity.this, appData.getPackageName());
                            InstallReceiver.runInstallReceiver(AccessoryActivity.this,
                                    appData.getPackageName(), mCurrentAcc.getId(),
                                    Feature.FEATURE_APPLAUNCH, false);
                        } else {
                            tryLaunch(appData);
                        }
                    }

                    @Override
                    public void onActionClicked() {
                        launchApplicationSelection(
                                ApplicationSelectionActivity.SELECTION_CONNECT_LAUNCH);
                    }

                    @Override
                    public boolean isEnabled() {
                        return isAppLaunchEnabled();
                    }

                    @Override
                    public void onSettingsClicked(ApplicationData appData) {
                        tryStartSettings(appData);
                    }
                });

                // With no configured default, addDownloadApp may offer the companion package for
                // download. If it does not, the app data stays null and the block shows the
                // no-default string.
                ApplicationData connectLaunchData = PackageUtils.getConnectLaunchDefault(this,
                        mCurrentAcc);

                if (connectLaunchData != null) {
                    b.setAppData(connectLaunchData);
                } else {
                    Feature f = mCurrentAcc.getFeature(Feature.FEATURE_APPLAUNCH);
                    addDownloadApp(b, f);
                }

                b.setAppDescription(R.string.app_launch_info);
                b.setNoAppString(R.string.app_launch_info_no_default);

                ViewGroup list = (ViewGroup)this.findViewById(R.id.AccyScreenList);

                b.build(list);
            }
        }
    }

    /**
     * Apps Keys support.
     */
    @SuppressWarnings("synthetic-access")
    private void renderLiveKey() {

        // App key section, built under the same select-only rule as connect launch.
        if (mCurrentAcc.hasFeature(Feature.FEATURE_LIVEKEY)) {
            // App key follows the same rule: only the select variant gets a section.
            if (getAppVariant(Feature.FEATURE_LIVEKEY) != APPLICATION_VARIANT_SELECT) {
                if (Dbg.e()) {
                    Dbg.e("Currently does not handle host apps for livekey");
                }
            } else {
                ConfigurationBuilder b = new ConfigurationBuilder();
                b.setId(R.id.AccyScreenLiveKeyConfiguration);

                b.setHeader(R.string.app_key);
                b.setActionStrings(R.string.accy_view_set_and_search,
                        R.string.accy_view_set_and_search_info);
                b.setAppDescription(R.string.accy_view_app_key_info);
                b.setEnablerString(R.string.accy_view_smartkey_enable);

                b.setNoAppString(R.string.accy_view_app_key_no_default);

                ApplicationData liveKeyData = PackageUtils.getLiveKeyDefault(this, mCurrentAcc);

                if (liveKeyData != null) {
                    b.setAppData(liveKeyData);
                } else {
                    Feature f = mCurrentAcc.getFeature(Feature.FEATURE_LIVEKEY);
                    addDownloadApp(b, f);
                }

                // Setter order does not matter here, because build reads all the builder fields
                // only when it runs.
                b.setConfigurationCallback(new AbsConfigurationCallback() {
                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void onAppClicked(ApplicationData appData, boolean download) {
                        if (download) {
                            MarketUtils.launchInfo(AccessoryActivity.this, appData.getPackageName());
                            InstallReceiver.runInstallReceiver(AccessoryActivity.this,
                                    appData.getPackageName(), mCurrentAcc.getId(),
                                    Feature.FEATURE_LIVEKEY,
                                    false);
                        } else {
                            tryLaunch(appData);
                        }
                    }

                    @Override
                    public void onEnablerClicked() {
                        // Toggles between the two states based on the current value. build's click
                        // handler then calls isEnabled again to redraw the checkbox and the row
                        // tint.
                        setLiveKeyState(isLiveKeyEnabled() ? Feature.STATE_DISABLED
                                : Feature.STATE_ENABLED);
                    }

                    @Override
                    public void onActionClicked() {
                        launchApplicationSelection(ApplicationSelectionActivity.SELECTION_APP_KEY);
                    }

                    @Override
                    public boolean isEnabled() {
                        return isLiveKeyEnabled();
                    }

                    @Override
                    public void onSettingsClicked(ApplicationData appData) {
                        tryStartSettings(appData);
                    }
                });

                ViewGroup list = (ViewGroup)this.findViewById(R.id.AccyScreenList);
                b.build(list);
            }
        }
    }

    private void addDownloadApp(ConfigurationBuilder b, Feature f) {
        // A download entry is set only when the feature names a companion package that is not
        // installed. If the companion name is null, the package name is shown instead: companion
        // "a.b" with no name appears as "a.b". If the package is installed or absent, the builder
        // is left unchanged.
        String app = f.getCompanionPkg();
        if (app != null && !PackageUtils.existsPackage(this, app)) {
            String label = f.getCompanionName();
            if (label == null) {
                label = app;
            }
            b.setDownloadApp(label, app);
        }
    }

    /**
     * App Tag support.
     */
    @SuppressWarnings("synthetic-access")
    private void renderAppTags() {
        // The app tags feature is rendered as this section. Only the download and installed
        // variants produce one.
        if (mCurrentAcc.hasFeature(Feature.FEATURE_APPTAGS)) {
            // App tags section. Only the download and installed variants build it, and the enabler
            // row is hidden in both.
            ConfigurationBuilder b = new ConfigurationBuilder();
            b.setId(R.id.AccyScreenTagKeyConfiguration);

            b.setHeader(0);
            b.setAppDescription(R.string.accy_view_apptags_info);
            b.setEnablerEnabled(false);
            b.setNoAppString(R.string.accy_view_apptags_no_default);

            int variant = getAppVariant(Feature.FEATURE_APPTAGS);
            switch (variant) {
                case APPLICATION_VARIANT_DOWNLOAD:
                    prepareDownloadConfiguration(b, Feature.FEATURE_APPTAGS);
                    b.setEnablerEnabled(false);
                    break;
                case APPLICATION_VARIANT_INSTALLED:
                    b.setConfigurationCallback(new AbsConfigurationCallback() {
                        @Override
                        public void onAppClicked(ApplicationData appData, boolean download) {
                            if (!tryStartSettings(appData)) {
                                tryLaunch(appData);
                            }
                        }
                    });
                    // App data is set only for the installed variant. In the download variant the
                    // app block is hidden, so no app is shown.
                    b.setAppData(PackageUtils.getTagKeyDefault(this, mCurrentAcc));
                    // No action row for host apps
                    b.setActionEnabled(false);
                    b.setHostApp(true);
                    break;
                // Plugins and select variants land here and leave no app tags section.
                default:
                    if (Dbg.e()) {
                        Dbg.e("Unexpected variant for AppTags: " + variant);
                    }
                    return;
            }

            ViewGroup list = (ViewGroup)this.findViewById(R.id.AccyScreenList);
            b.build(list);
        }
    }

    private void refreshAccessory() {
        if (mCurrentAcc != null) {
            // Re-fetches by id, so enabled states, the name and removability come from the
            // manager's current record. A null result means the accessory was removed.
            mCurrentAcc = mAccessoryManager.getAccessory(mCurrentAcc.getId());
            // The accessory may have been removed
            if (mCurrentAcc == null) {
                // There's no need to run the following update UI lines,
                // finish() is enough.
                finish();
            }
        }
    }

    /**
     * This handles the removal of accessory.
     */
    private class OnRemoveListener implements Runnable {
        @Override
        public void run() {
            // Runs when the remove dialog's listener fires. The accessory is deleted by id and the
            // screen closes, since nothing is left to show.
            mAccessoryManager.removeAccessory(mCurrentAcc.getId());
            finish();
        }
    }

    /**
     * Check if an app has a settings activity.
     *
     * @param app the app to look for
     * @return true if the app has a settings activity
     */
    private boolean hasSettingsActivity(ApplicationData app) {
        // A null app counts as having no settings activity. This covers sections with no default
        // app.
        if (app == null) {
            return false;
        }

        ApplicationData settingsActivity =
                PackageUtils.getSettingsActivity(this, app.getPackageName());
        if (settingsActivity != null) {
            return true;
        }

        return false;
    }

    // -------------------- Implementation --------------------

    private int getAppVariant(int featureType) {
        // Select is the result unless one of the two rules below matches.
        int state = APPLICATION_VARIANT_SELECT;
        ApplicationData appData = PackageUtils.getDefault(this, mCurrentAcc, featureType);

        // Because && binds tighter than ||, the default app qualifies if its package is the
        // liveview package, or if it is the test package with the FakeLiveView component. In
        // either case the accessory's name must also be exactly "LiveView". Only then is the
        // plugins variant chosen.
        if (appData != null && (appData.getPackageName().equals("com.sonyericsson.extras.liveview") || appData.getPackageName().equals("com.sonyericsson.extras.liveware.test") && appData.getComponentName().getShortClassName().equals(".components.FakeLiveView")) && mCurrentAcc.getName().equals("LiveView")) {
            state = APPLICATION_VARIANT_PLUGINS;
        } else {
            Feature f = mCurrentAcc.getFeature(featureType);
            String companionPkg = f.getCompanionPkg();
            // The companion rule applies when the feature reports smart launch, or when app tags
            // was asked for. A missing default app then means download, a present one means
            // installed.
            if (companionPkg != null && (f.getType() == Feature.FEATURE_SMARTLAUNCH
                    || featureType == Feature.FEATURE_APPTAGS)) {
                if (appData == null) {
                    state = APPLICATION_VARIANT_DOWNLOAD;
                } else {
                    state = APPLICATION_VARIANT_INSTALLED;
                }
            }
        }

        return state;
    }

    /**
     * Try to launch the app.
     *
     * @param appData The app to launch.
     */
    private void tryLaunch(ApplicationData appData) {
        // A null app is ignored. Otherwise a MAIN/LAUNCHER intent is sent to the app's component.
        if (appData != null) {
            trySendStartActivity("android.intent.action.MAIN",
                    "android.intent.category.LAUNCHER",
                    appData.getComponentName());
        }
    }

    /**
     * Try to launch the settings activity of app.
     *
     * @param appData The app to launch settings for
     * @return true if an activity was launched
     */
    private boolean tryStartSettings(ApplicationData appData) {
        // Returns false when the app is null, has no settings activity, or the launch was refused
        // or threw. The caller uses this to fall back to a plain launch.
        boolean hasLaunched = false;
        if (appData != null) {
            ApplicationData settingsActivity =
                    PackageUtils.getSettingsActivity(this, appData.getPackageName());
            if (settingsActivity != null) {
                hasLaunched = trySendStartActivity("com.sonyericsson.extras.SETTINGS",
                        "android.intent.category.DEFAULT",
                        settingsActivity.getComponentName());
            }
        }
        return hasLaunched;
    }

    private boolean trySendStartActivity(String action, String cat, ComponentName component) {
        // Any component in the liveview package is replaced by its Preferences activity, whatever
        // the action. So both launching and opening settings for that package lead to Preferences.
        if (component.getPackageName().equals("com.sonyericsson.extras.liveview")) {
            component = new ComponentName("com.sonyericsson.extras.liveview",
                    "com.sonyericsson.extras.liveview.settings.Preferences");
        }
        Intent intent = new Intent(action);
        intent.setComponent(component);
        // NEW_TASK starts the target in its own task rather than on top of this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(cat);
        // The component is checked against the intent before starting it. Both a failed check and
        // an exception from startActivity are logged and return false instead of crashing.
        if (PackageUtils.canHandleIntent(this, component, intent)) {
            try {
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (Dbg.e()) {
                    Dbg.e("Cannot launch activity " + e.getMessage());
                }
            }
        } else {
            if (Dbg.e()) {
                Dbg.e("Cannot launch activity, it does not handle " + intent);
            }
        }
        return false;
    }

    private void clearFilter(int configurationElementId) {
        // Null when the section was never built, for example because the feature is missing or its
        // variant produced no section.
        View appRow = findViewById(configurationElementId);


        if (appRow != null) {

            // Takes the first view with the app image id inside the section and removes the tint
            // that renderRowEnableState applies to disabled rows.
            ImageView appIcon = (ImageView)appRow.findViewById(R.id.ASFRowAppImage);

            appIcon.clearColorFilter();
        }
    }

    private void setConnectLaunchState(int state) {
        // Writes the new state through a feature editor, and AccessoryManager applies the update.
        Feature.FeatureEditor fe =
                mCurrentAcc.getFeature(Feature.FEATURE_APPLAUNCH).edit().setState(state);
        updateFeature(fe);
    }

    private void setLiveKeyState(int state) {
        Feature.FeatureEditor fe = mCurrentAcc.getFeature(Feature.FEATURE_LIVEKEY).edit()
                .setState(state);
        updateFeature(fe);
    }

    private void updateFeature(Feature.FeatureEditor fe) {
        mAccessoryManager.updateFeature(fe);
    }

    private boolean isAppLaunchEnabled() {
        // Reads the enabled flag from mCurrentAcc as it is when called. Both the enabler callback
        // and isEnabled rely on it.
        return mCurrentAcc.isFeatureEnabled(Feature.FEATURE_APPLAUNCH);
    }

    private boolean isLiveKeyEnabled() {
        return mCurrentAcc.isFeatureEnabled(Feature.FEATURE_LIVEKEY);
    }

    /**
     * Class representing sections of the configuration. A configuration section
     * has an enabler row , a header and a list of applications entries.
     */
    private class ConfigurationBuilder {
        /**
         * View id given to the built section. build uses it to replace an earlier copy and
         * clearFilter uses it to find the section.
         */
        private int mId;

        /**
         * Boxed value that build unboxes to compare with 0. setHeader must therefore be called
         * before build.
         */
        private Integer mHeader;

        /**
         * When false, the enabler row is hidden and mEnablerString is never read.
         */
        private Boolean mEnablerEnabled = true;

        /**
         * Must be set whenever the enabler row is shown, because build passes it to setText as an
         * int resource.
         */
        private Integer mEnablerString;

        /**
         * When true, build reads both action strings, so setActionStrings must have been called.
         */
        private Boolean mActionEnabled = true;

        private Drawable mActionIcon;

        private Integer mActionHeader;

        private Integer mActionDescription;

        /**
         * App shown in the app block and passed to every callback. setDownloadApp overwrites it
         * with an entry built from a package name.
         */
        private ApplicationData mAppData;

        private String mDownloadAppLabel;

        /**
         * Chooses the download presentation of the app block and is reported to onAppClicked as
         * the download flag.
         */
        private boolean mShowDownload = false;

        private boolean mAppVisible = true;

        private ConfigurationCallback mConfigurationCallback;

        private Integer mAppDescription;

        private int mNoAppString;

        /**
         * Separates an icon that was never set, where the layout's image is kept, from an icon
         * explicitly set to null, where the image is cleared.
         */
        private boolean mActionIconSet = false;

        /**
         * Host apps get no settings row, and their app row texts are replaced with generic host
         * app texts.
         */
        private boolean mIsHostApp = false;

        public void setId(int id) {
            mId = id;
        }

        /**
         * Set the header String resource.
         * @param header The resource. If 0, the textview showing it will be hidden.
         */
        public void setHeader(int header) {
            mHeader = header;
        }

        /**
         * Set if the enabler row should be visible.
         * @param enablerEnabled The state to change to.
         */
        public void setEnablerEnabled(boolean enablerEnabled) {
            mEnablerEnabled = enablerEnabled;
        }

        /**
         * Set the resource of the header to show. If mEnablerEnabled is false,
         * this will not be used.
         * @param enablerString The string resource.
         */
        public void setEnablerString(int enablerString) {
            mEnablerString = enablerString;
        }

        /**
         * Set if the action should be active.
         * @param actionEnabled If true, the action accompanied by its text will be present.
         */
        public void setActionEnabled(boolean actionEnabled) {
            mActionEnabled = actionEnabled;
        }

        /**
         * This can be used to change the icon shown in the action. If set to null, the icon will
         * not be visible.
         * @param actionIcon The icon.
         */
        public void setActionIcon(Drawable actionIcon) {
            mActionIconSet = true;
            mActionIcon = actionIcon;
        }

        /**
         * Set what to show in the action string. This is only used if mActionEnabled is true.
         * @param actionHeader The resource for the header.
         * @param actionDescription The resource for the description.
         */
        public void setActionStrings(int actionHeader, int actionDescription) {
            mActionHeader = actionHeader;
            mActionDescription = actionDescription;
        }

        /**
         * Set the application data to present. Data is presented in the app block.
         * @param appData The data to present.
         */
        public void setAppData(ApplicationData appData) {
            mAppData = appData;
        }

        /**
         * Set the description of the app (not name) in the app block.
         * @param appDescription The string.
         */
        public void setAppDescription(int appDescription) {
            mAppDescription = appDescription;
        }

        /**
         * Set the string for the case if no application is available in the app block.
         * @param noAppString The string.
         */
        public void setNoAppString(int noAppString) {
            mNoAppString = noAppString;
        }

        /**
         * Set if a download related stuff should be represented instead of the app name.
         * @param downloadAppLabel The label for the download.
         */
        public void setDownloadApp(String downloadAppLabel, final String pkg) {
            mShowDownload = true;
            // The app data now refers to the download package, so clicks pass its package name to
            // the market and install receiver.
            mAppData = new ApplicationData(AccessoryActivity.this, pkg);
            mDownloadAppLabel = downloadAppLabel;
        }

        /**
         * Set wether the app is a host or plugin app. This will hide the setting row.
         * @param isHostApp
         */
        public void setHostApp(boolean isHostApp) {
            mIsHostApp = isHostApp;
        }

        /**
         * If app block should be visible.
         * @param appVisible The state.
         */
        public void setAppVisible(boolean appVisible) {
            mAppVisible = appVisible;
        }

        /**
         * The callback receiving interactions with the block.
         * @param configurationCallback The callback.
         */
        public void setConfigurationCallback(ConfigurationCallback configurationCallback) {
            mConfigurationCallback = configurationCallback;
        }

        /**
         * Build the block in the super parent.
         * @param parent The super parent. Any existing representation will be removed.
         */
        public void build(ViewGroup parent) {
            // Inflated without a parent and attached below, after any earlier copy with the same
            // id has been removed. A rebuilt section therefore moves to the end of the parent.
            ViewGroup configuration = (ViewGroup)getLayoutInflater()
                    .inflate(R.layout.accessory_feature_configuration, null);

            View v = parent.findViewById(mId);
            if (v != null) {
                parent.removeView(v);
            }

            parent.addView(configuration);
            configuration.setId(mId);

            TextView headerText = (TextView)configuration.findViewById(R.id.AccyScreenFeatureHeader);

            // Header 0 shows the text-less header view and hides and empties the header text.
            if (mHeader == 0) {
                View headerTextLess = configuration
                        .findViewById(R.id.AccyScreenFeatureHeaderTextLess);
                headerTextLess.setVisibility(View.VISIBLE);
                headerText.setVisibility(View.GONE);
                headerText.setText(null);
            } else {
                headerText.setText(mHeader);
            }

            View enablerRow = configuration.findViewById(R.id.AccyScreenFeatureEnabler);
            final CheckBox enablerCheckbox = (CheckBox)enablerRow
                    .findViewById(R.id.ASFRowCheckbox);
            if (mEnablerEnabled) {
                TextView header = (TextView)enablerRow.findViewById(R.id.ASFRowHeader);
                header.setText(mEnablerString);
            } else {
                enablerRow.setVisibility(View.GONE);
            }

            final View appRow = configuration.findViewById(R.id.AccyScreenFeatureAppRow);
            TextView appHeader = (TextView)appRow.findViewById(R.id.ASFRowHeader);
            TextView appInfo = (TextView)appRow.findViewById(R.id.ASFRowBody);

            if (mAppVisible) {
                // Three cases: a known app shows its icon, name and description. A download entry
                // shows the download icon, label and string. With no app, the image and header are
                // hidden and only the no-app string remains.
                if (mAppData != null && !mShowDownload) {
                    ImageView appIcon = (ImageView)appRow.findViewById(R.id.ASFRowAppImage);
                    appIcon.setImageDrawable(mAppData.getIcon());
                    appHeader.setText(mAppData.getName());
                    appInfo.setText(mAppDescription);
                } else if (mShowDownload) {
                    ((ImageView)appRow.findViewById(R.id.ASFRowAppImage))
                            .setImageResource(R.drawable.download);
                    appHeader.setText(mDownloadAppLabel);
                    appInfo.setText(R.string.accy_view_download);
                } else {
                    // We have no app name, do not set header, move description up
                    // Hide image representation
                    View imageContainer = appRow.findViewById(R.id.ASFRowImageContainer);
                    imageContainer.setVisibility(View.GONE);
                    // Also hide header
                    appHeader.setVisibility(View.GONE);
                    appInfo.setText(mNoAppString);
                }
            } else {
                appRow.setVisibility(View.GONE);
            }

            final View settingsRow = configuration.findViewById(R.id.AccyScreenFeatureSettings);
            // The host app branch overwrites the app row texts even after the block above set
            // them. Otherwise the settings row is shown only when the app has a settings activity.
            if (mIsHostApp) {
                settingsRow.setVisibility(View.GONE);
                appHeader.setText(R.string.host_app_general_header);
                appInfo.setText(R.string.host_app_general_description);
            } else if (hasSettingsActivity(mAppData)) {
                settingsRow.setVisibility(View.VISIBLE);
                TextView settingsHeader =
                        (TextView)settingsRow.findViewById(R.id.ASFRowHeader);
                TextView settingsInfo =
                        (TextView)settingsRow.findViewById(R.id.ASFRowBody);
                ImageView icon =
                        (ImageView)settingsRow.findViewById(R.id.ASFRowAppImage);
                icon.setImageResource(R.drawable.settings);
                settingsHeader.setText(R.string.feature_settings);
                settingsInfo.setText(R.string.feature_settings_info);
            } else {
                settingsRow.setVisibility(View.GONE);
            }

            final View actionRow = configuration.findViewById(R.id.AccyScreenFeatureActionRow);

            if (mActionEnabled) {
                TextView actionHeaderView = (TextView)actionRow.findViewById(R.id.ASFRowHeader);

                actionHeaderView.setText(mActionHeader);

                TextView actionDescriptionView = (TextView)actionRow
                        .findViewById(R.id.ASFRowBody);

                actionDescriptionView.setText(mActionDescription);

                // Without setActionIcon, the layout's own action image stays untouched.
                if (mActionIconSet) {
                    ImageView actionIconView = (ImageView)actionRow
                            .findViewById(R.id.ASFRowAppImage);

                    actionIconView.setImageDrawable(mActionIcon);
                }
            } else {
                actionRow.setVisibility(View.GONE);
            }

            // Assign listeners

            class Closure {
                public void updateEnabled() {
                    if (mConfigurationCallback != null) {
                        // The state is queried again on every call. AbsConfigurationCallback
                        // always answers true, so sections using it always draw as enabled.
                        boolean enabled = mConfigurationCallback.isEnabled();

                        // The app row can only be clickable when there is app data. The settings
                        // and action rows depend only on the enabled state.
                        renderRowEnableState(enabled, appRow, mAppData != null);
                        renderRowEnableState(enabled, settingsRow, true);
                        renderRowEnableState(enabled, actionRow, true);

                        enablerCheckbox.setChecked(enabled);
                    }
                }
            }

            final Closure updateClosure = new Closure();

            // Without a callback no row gets listeners, and updateEnabled changes nothing.
            if (mConfigurationCallback != null) {
                prepareEventListeners(enablerRow, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback changes the feature state first, and only then are the
                        // checkbox and tints redrawn from isEnabled.
                        mConfigurationCallback.onEnablerClicked();
                        updateClosure.updateEnabled();
                    }
                });

                prepareEventListeners(appRow, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mConfigurationCallback.onAppClicked(mAppData, mShowDownload);
                    }
                });

                prepareEventListeners(settingsRow, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mConfigurationCallback.onSettingsClicked(mAppData);
                    }
                });

                prepareEventListeners(actionRow, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mConfigurationCallback.onActionClicked();
                    }
                });
            }

            // Runs after the listeners are assigned, because setOnClickListener makes a view
            // clickable. Doing it afterwards lets renderRowEnableState's setClickable decide.
            updateClosure.updateEnabled();

            // Puts a divider before each visible row except the first visible one, skipping child
            // 0. With children 0 to 4 where 1 and 3 are gone, index 2 is the first visible row. At
            // index 4 a divider is inserted, the row moves to 5 and index becomes 6, which ends
            // the loop.
            boolean firstVisible = true;
            int index = 1;
            while (index < configuration.getChildCount()) {
                // index starts at 1 because we do not need to check the first view.
                View row = configuration.getChildAt(index);

                if (row.getVisibility() == View.VISIBLE) {
                    if (firstVisible) {
                        firstVisible = false;
                    } else {
                        // A new divider is needed.
                        View divider = getLayoutInflater().inflate(
                                R.layout.divider, configuration, false);
                        configuration.addView(divider, index);
                        // Together with the increment below, this steps past both the inserted
                        // divider and the row it precedes.
                        index++;
                    }
                }
                index++;
            }

        }

        private void prepareEventListeners(final View row, View.OnClickListener onClickListener) {
            row.setOnClickListener(onClickListener);
            row.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    // Only the key-down of the D-pad center key is handled, by performing a click.
                    // Its key-up and all other keys are left to default handling.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        row.performClick();
                        handled = true;
                    }
                    return handled;
                }
            });
        }

        private void renderRowEnableState(boolean enabled, View appRow, boolean hasTarget) {
            ImageView appIcon =
                    (ImageView)appRow.findViewById(R.id.ASFRowAppImage);
            TextView appName =
                    (TextView)appRow.findViewById(R.id.ASFRowHeader);
            TextView appInfo =
                    (TextView)appRow.findViewById(R.id.ASFRowBody);

            // Enabled rows get their normal colors and an untinted icon. Disabled rows get the
            // disabled tint, multiplied onto the icon and used as the text color.
            if (enabled) {
                appIcon.clearColorFilter();
                appName.setTextColor(getResources().getColor(R.color.row_header_color));
                appInfo.setTextColor(getResources().getColor(R.color.row_body_color));
            } else {
                int disabledTint = getResources().getColor(R.color.disabled_tint);
                appIcon.setColorFilter(disabledTint, PorterDuff.Mode.MULTIPLY);
                appName.setTextColor(disabledTint);
                appInfo.setTextColor(disabledTint);
            }

            // A row stays clickable only when its feature is enabled and there is something to act
            // on.
            appRow.setClickable(enabled && hasTarget);
        }
    }

    /**
     * Receives the interactions of one section. build calls isEnabled after each enabler click and
     * once after building the section.
     */
    private interface ConfigurationCallback {

        /**
         * The enabled state of the feature might have changed. The callback should return the
         * current state.
         * @return The enabled state.
         */
        boolean isEnabled();

        /**
         * The user clicked the enabler check box.
         */
        void onEnablerClicked();

        /**
         * The user clicked the app block.
         */
        void onAppClicked(ApplicationData appData, boolean isDownload);

        /**
         * The user clicked the settings block.
         */
        void onSettingsClicked(ApplicationData appData);

        /**
         * The user clicked the app action block.
         */
        void onActionClicked();

    }

    /**
     * Defaults for sections without a real enabler: always enabled, and every click ignored unless
     * overridden.
     */
    private abstract class AbsConfigurationCallback implements ConfigurationCallback {
        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void onEnablerClicked() {
            // Empty
        }

        @Override
        public void onAppClicked(ApplicationData appData, boolean isDownload) {
            // Empty
        }

        @Override
        public void onActionClicked() {
            // Empty
        }

        @Override
        public void onSettingsClicked(ApplicationData appData) {
            // Empty
        }
    }

    /**
     * Accessory shown by this screen. It may be null before onCreate has resolved it or after it
     * was removed.
     */
    public Accessory getCurrentAccessory() {
        return mCurrentAcc;
    }

}
