/*
 * Waits for one package to be installed, then gives one feature of one accessory that package's
 * component and turns the feature on. The receiver is registered at run time on the application
 * context. The package name, accessory id and feature type are held in final fields, so each call
 * to runInstallReceiver registers its own instance. Each instance stays registered until its
 * package arrives.
 */
package com.sonyericsson.extras.liveware.asf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.utils.ApplicationData;
import com.sonyericsson.extras.liveware.utils.Dbg;
import com.sonyericsson.extras.liveware.utils.PackageUtils;

/**
 * Waits for a companion package to be installed, then gives the accessory's feature the
 * package's component and enables it.
 */
public class InstallReceiver extends BroadcastReceiver {

    private final String mPackageName;

    private final int mAccessoryId;

    private final int mFeatureType;

    private InstallReceiver(String packageName, int accessoryId, int featureType) {
        mPackageName = packageName;
        mAccessoryId = accessoryId;
        mFeatureType = featureType;
    }

    /**
     * @param sendsStatus whether the accessory subscribes to status; kept for the callers
     */
    public static void runInstallReceiver(Context ctx, String packageName, int accessoryId,
            int featureType, boolean sendsStatus) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        ctx.getApplicationContext().registerReceiver(
                new InstallReceiver(packageName, accessoryId, featureType), filter,
                Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The added package's name is the scheme-specific part of the package: URI. A broadcast
        // for any other package leaves the receiver registered.
        if (intent.getData() == null
                || !mPackageName.equals(intent.getData().getSchemeSpecificPart())) {
            return;
        }
        // The receiver unregisters at the first match, before the lookups, so it acts at most once
        // even if the accessory or feature is gone.
        ctx.getApplicationContext().unregisterReceiver(this);
        Accessory acc = AccessoryManager.getInstance(ctx).getAccessory(mAccessoryId);
        Feature f = acc == null ? null : acc.getFeature(mFeatureType);
        if (f == null) {
            return;
        }
        // An app-tag feature takes the package's tag receiver. Every other feature type takes the
        // default app that PackageUtils picks for this accessory.
        ApplicationData app = mFeatureType == Feature.FEATURE_APPTAGS
                ? PackageUtils.getAppTagReceiver(ctx, mPackageName)
                : PackageUtils.getDefault(ctx, acc, mFeatureType);
        // The feature is enabled whether or not a component was found.
        Feature.FeatureEditor editor = f.edit().setState(Feature.STATE_ENABLED);
        if (app != null) {
            editor.setComponentName(app.getComponentName());
        }
        if (Dbg.d()) {
            Dbg.d("Installed " + mPackageName + " for " + acc.getName());
        }
        AccessoryManager.getInstance(ctx).updateFeature(editor);
    }
}
