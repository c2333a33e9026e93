/*
 * Offers to fetch the companion app that an accessory feature needs. onCreate reads the accessory
 * id, feature type and sends-status flag from the intent, and quits at once unless the accessory
 * exists and has that feature. When the feature names a companion package that is not installed,
 * the download button opens the store page and starts InstallReceiver with the same package,
 * accessory, feature and flag. Otherwise the dialog only says there is no app to get.
 */
package com.sonyericsson.extras.liveware.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.asf.InstallReceiver;
import com.sonyericsson.extras.liveware.utils.AccessoryUtils;
import com.sonyericsson.extras.liveware.utils.MarketUtils;
import com.sonyericsson.extras.liveware.utils.PackageUtils;

/**
 * The install message (AccessoryUtils.INSTALL_INTENT): shows the accessory and offers to get the
 * companion app that its feature needs.
 */
public class InstallMessageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Accessory acc = AccessoryManager.getInstance(this).getAccessory(getIntent()
                .getIntExtra("com.sonyericsson.extras.liveware.extra.accessory", -1));
        final int featureType = getIntent().getIntExtra(
                "com.sonyericsson.extras.liveware.extra.feature_type", Feature.FEATURE_APPLAUNCH);
        final boolean sendsStatus = getIntent().getBooleanExtra(
                "com.sonyericsson.extras.liveware.extra.sendsstatus", false);
        // An unknown or missing accessory id and a missing feature share the same early exit.
        final Feature f = acc == null ? null : acc.getFeature(featureType);
        if (f == null) {
            finish();
            return;
        }
        // The dismiss listener finishes the activity, so the activity lasts only as long as its
        // dialog; both buttons dismiss it.
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setIcon(AccessoryUtils.getDialogIcon(this, acc, false))
                .setTitle(acc.getUserDefName())
                .setOnDismissListener(dialog -> finish());
        final String pkg = f.getCompanionPkg();
        if (pkg != null && !PackageUtils.existsPackage(this, pkg)) {
            // When the feature has no companion name, the package name is shown instead.
            String label = f.getCompanionName() != null ? f.getCompanionName() : pkg;
            b.setMessage(getString(R.string.install_msg, label))
                    .setPositiveButton(R.string.install_msg_download, (dialog, which) -> {
                        MarketUtils.launchInfo(this, pkg);
                        // The store page opens first; then InstallReceiver gets the values this
                        // activity read from its own intent.
                        InstallReceiver.runInstallReceiver(this, pkg, acc.getId(), featureType,
                                sendsStatus);
                    })
                    .setNegativeButton(android.R.string.cancel, null);
        } else {
            // Reached when the feature names no companion package or the companion is already
            // installed.
            b.setMessage(R.string.install_msg_no_app).setPositiveButton(android.R.string.ok, null);
        }
        b.show();
    }
}
