package com.sonyericsson.extras.liveware.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.ui.PreferredsActivity;

import java.util.List;

/**
 * Finds the apps that serve an accessory's features, keeps a feature's default app, and starts
 * them.
 */
public final class PackageUtils {

    /**
     * The action of an app's settings activity.
     */
    private static final String ACTION_SETTINGS = "com.sonyericsson.extras.SETTINGS";

    /**
     * The action of an app-tag receiver.
     */
    private static final String ACTION_APPTAG = "com.sonyericsson.extras.APPTAG";

    /**
     * Broadcast to other apps when the first dock connects or the last one disconnects.
     */
    public static final String ACTION_DOCK_STATE = "com.sonyericsson.extras.liveware.DOCK_STATE";

    public static final String EXTRA_DOCK_CONNECTED = "connected";

    private PackageUtils() {
    }

    /**
     * @return true if the package is installed; false for null
     */
    public static boolean existsPackage(Context ctx, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return true if the companion app of one of the accessory's features is installed
     */
    public static boolean hasHostApp(Context ctx, Accessory acc) {
        for (Feature f : acc.getFeatureList()) {
            if (existsPackage(ctx, f.getCompanionPkg())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The app that serves a feature: its stored component while that is installed, else the
     * companion app's component for the feature's intent, else the companion's launcher activity.
     *
     * @return the app, or null if the accessory lacks the feature or no app is installed
     */
    public static ApplicationData getDefault(Context ctx, Accessory acc, int featureType) {
        Feature f = acc.getFeature(featureType);
        if (f == null) {
            return null;
        }
        PackageManager pm = ctx.getPackageManager();
        ComponentName cn = f.getComponentName();
        if (cn != null) {
            try {
                return new ApplicationData(pm, pm.getActivityInfo(cn, 0));
            } catch (PackageManager.NameNotFoundException e) {
                // Not an activity, perhaps a receiver.
            }
            try {
                return new ApplicationData(pm, pm.getReceiverInfo(cn, 0));
            } catch (PackageManager.NameNotFoundException e) {
                // Uninstalled; fall back to the companion.
            }
        }
        String companion = f.getCompanionPkg();
        if (!existsPackage(ctx, companion)) {
            return null;
        }
        ApplicationData app = find(ctx, companion, f.getIntent(), false);
        if (app == null) {
            app = find(ctx, companion, f.getIntent(), true);
        }
        if (app == null) {
            Intent launch = pm.getLaunchIntentForPackage(companion);
            if (launch != null) {
                app = toApplicationData(pm, pm.queryIntentActivities(launch, 0));
            }
        }
        return app;
    }

    public static ApplicationData getConnectLaunchDefault(Context ctx, Accessory acc) {
        return getDefault(ctx, acc, Feature.FEATURE_APPLAUNCH);
    }

    public static ApplicationData getLiveKeyDefault(Context ctx, Accessory acc) {
        return getDefault(ctx, acc, Feature.FEATURE_LIVEKEY);
    }

    public static ApplicationData getTagKeyDefault(Context ctx, Accessory acc) {
        return getDefault(ctx, acc, Feature.FEATURE_APPTAGS);
    }

    /**
     * Makes the app the accessory's connect-launch default and enables connect launch.
     */
    public static void setAppLaunchDefault(Context ctx, ApplicationData app, Accessory acc) {
        setFeatureDefault(ctx, app, acc, Feature.FEATURE_APPLAUNCH);
    }

    /**
     * Makes the app the accessory's app-key default; null clears it.
     */
    public static void setLiveKeyDefault(Context ctx, ApplicationData app, Accessory acc) {
        setFeatureDefault(ctx, app, acc, Feature.FEATURE_LIVEKEY);
    }

    private static void setFeatureDefault(Context ctx, ApplicationData app, Accessory acc,
            int featureType) {
        Feature f = acc.getFeature(featureType);
        if (f == null) {
            return;
        }
        Feature.FeatureEditor editor = f.edit();
        if (app == null) {
            editor.setComponentName(null);
        } else {
            editor.setComponentName(app.getComponentName()).setState(Feature.STATE_ENABLED);
        }
        AccessoryManager.getInstance(ctx).updateFeature(editor);
    }

    /**
     * @return the package's settings activity, or null
     */
    public static ApplicationData getSettingsActivity(Context ctx, String packageName) {
        return find(ctx, packageName, ACTION_SETTINGS, false);
    }

    /**
     * @return true if the intent reaches the component
     */
    public static boolean canHandleIntent(Context ctx, ComponentName component, Intent intent) {
        for (ResolveInfo ri : ctx.getPackageManager().queryIntentActivities(intent, 0)) {
            if (component.equals(new ComponentName(ri.activityInfo.packageName,
                    ri.activityInfo.name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the package's app-tag receiver, or null
     */
    public static ApplicationData getAppTagReceiver(Context ctx, String packageName) {
        return find(ctx, packageName, ACTION_APPTAG, true);
    }

    /**
     * Starts the accessory's connect-launch app with the "Bearer" and "Address" extras. Without a
     * default app the user picks one in PreferredsActivity. Nothing starts while connect launch
     * is disabled.
     */
    public static void launchApp(Context ctx, Accessory acc) {
        if (!acc.isFeatureEnabled(Feature.FEATURE_APPLAUNCH)) {
            return;
        }
        ApplicationData app = getConnectLaunchDefault(ctx, acc);
        Intent i = new Intent();
        if (app != null) {
            i.setComponent(app.getComponentName());
            i.putExtra("Bearer", acc.getBearerType());
            if (acc.getBtData() != null) {
                i.putExtra("Address", acc.getBtData().getAddress());
            }
        } else {
            i.setClass(ctx, PreferredsActivity.class);
            i.putExtra("com.sonyericsson.extras.liveware.extra.accessory", acc.getId());
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(i);
        } catch (RuntimeException e) {
            Dbg.e("Could not launch app for " + acc.getName(), e);
        }
    }

    /**
     * Marks the accessory disconnected and removes its notice.
     */
    public static void handleDisconnect(Context ctx, Accessory acc) {
        AccessoryUtils.setConnected(ctx, acc, false);
        NotificationUtils.hideConnectionNotification(ctx, acc);
    }

    /**
     * Tells other apps whether a dock is connected.
     */
    public static void notifyExternalApps(Context ctx, boolean connected) {
        Intent i = new Intent(ACTION_DOCK_STATE);
        i.putExtra(EXTRA_DOCK_CONNECTED, connected);
        ctx.sendBroadcast(i);
    }

    /**
     * The package's first activity, or receiver, for the action.
     */
    private static ApplicationData find(Context ctx, String packageName, String action,
            boolean receiver) {
        if (packageName == null || action == null) {
            return null;
        }
        PackageManager pm = ctx.getPackageManager();
        Intent i = new Intent(action).setPackage(packageName);
        return toApplicationData(pm, receiver ? pm.queryBroadcastReceivers(i, 0)
                : pm.queryIntentActivities(i, 0));
    }

    private static ApplicationData toApplicationData(PackageManager pm, List<ResolveInfo> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        ActivityInfo info = list.get(0).activityInfo;
        return new ApplicationData(pm, info);
    }
}
