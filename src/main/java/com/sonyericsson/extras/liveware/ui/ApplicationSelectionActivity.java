/*
 * Shows the apps that can serve one accessory feature and acts on the user's choice.
 * launchApplicationSelection passes the accessory id and a selection mode. onCreate looks the
 * accessory up again, picks the feature type and title from the mode, and fills the list with a
 * PreferredsAdapter for that feature. A tap takes the row's ApplicationData from its view tag.
 * Depending on the mode, it stores that app as the connect-launch or app-key default, or starts
 * the plug-in with ACTION_MAIN; after any of these the screen finishes.
 */
package com.sonyericsson.extras.liveware.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.utils.ApplicationData;
import com.sonyericsson.extras.liveware.utils.Dbg;
import com.sonyericsson.extras.liveware.utils.PackageUtils;

/**
 * Lists the apps that can serve a feature of an accessory. The chosen app becomes the feature's
 * default; a chosen smart-launch plug-in is started.
 */
public class ApplicationSelectionActivity extends BaseListActivity {

    /**
     * Values of the selection extra. onCreate shows the app-launch list for any value other than 2
     * and 3.
     */
    public static final int SELECTION_CONNECT_LAUNCH = 1;

    public static final int SELECTION_PLUGINS = 2;

    public static final int SELECTION_APP_KEY = 3;

    private static final String EXTRA_SELECTION =
            "com.sonyericsson.extras.liveware.extra.selection";

    private Accessory mAccessory;

    private int mSelection;

    /**
     * @param newTask true when started from outside an activity
     */
    public static void launchApplicationSelection(Context ctx, Accessory acc, int selection,
            boolean newTask) {
        Intent i = new Intent(ctx, ApplicationSelectionActivity.class);
        // Only the id travels in the intent, so the receiving screen must look the Accessory up
        // again in AccessoryManager.
        i.putExtra("com.sonyericsson.extras.liveware.extra.accessory", acc.getId());
        i.putExtra(EXTRA_SELECTION, selection);
        if (newTask) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields -1. When that or a stale id finds no accessory, the screen
        // finishes before any adapter is set; this is why the null check comes before the switch.
        mAccessory = AccessoryManager.getInstance(this).getAccessory(getIntent().getIntExtra(
                "com.sonyericsson.extras.liveware.extra.accessory", -1));
        // Without the extra, the screen behaves as connect-launch selection.
        mSelection = getIntent().getIntExtra(EXTRA_SELECTION, SELECTION_CONNECT_LAUNCH);
        if (mAccessory == null) {
            finish();
            return;
        }
        int featureType;
        switch (mSelection) {
            case SELECTION_PLUGINS:
                featureType = Feature.FEATURE_SMARTLAUNCH;
                setTitle(R.string.plugins);
                break;
            case SELECTION_APP_KEY:
                featureType = Feature.FEATURE_LIVEKEY;
                setTitle(R.string.app_key);
                break;
            default:
                featureType = Feature.FEATURE_APPLAUNCH;
                setTitle(R.string.app_launch);
                break;
        }
        setListAdapter(new PreferredsAdapter(this, mAccessory, featureType));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // PreferredsAdapter.getView sets each row's tag to its entry, so the tag is the app shown
        // at the tapped position.
        ApplicationData app = (ApplicationData)v.getTag();
        if (mSelection == SELECTION_CONNECT_LAUNCH) {
            PackageUtils.setAppLaunchDefault(this, app, mAccessory);
        } else if (mSelection == SELECTION_APP_KEY) {
            PackageUtils.setLiveKeyDefault(this, app, mAccessory);
        } else {
            // Plug-ins are started rather than stored as a default. If the start fails, the
            // failure is only logged, and the screen still finishes below.
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setComponent(app.getComponentName());
            try {
                startActivity(i);
            } catch (RuntimeException e) {
                Dbg.e("Could not start plug-in " + app.getComponentName(), e);
            }
        }
        finish();
    }
}
