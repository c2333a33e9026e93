package com.sonyericsson.extras.liveware.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * An app entry: the name and icon shown for it, its package and the component that serves the
 * feature. An entry built from a package alone stands for a companion app that is not installed;
 * it has no component and shows the package name.
 */
public class ApplicationData {

    private final String mName;

    private final Drawable mIcon;

    private final String mPackageName;

    private final ComponentName mComponentName;

    /**
     * An entry for a package that is not installed.
     *
     * @param ctx A Context
     * @param packageName The package
     */
    public ApplicationData(Context ctx, String packageName) {
        mName = packageName;
        mIcon = ctx.getPackageManager().getDefaultActivityIcon();
        mPackageName = packageName;
        mComponentName = null;
    }

    /**
     * An entry for an installed activity or receiver.
     *
     * @param pm The package manager
     * @param info The component's info
     */
    public ApplicationData(PackageManager pm, ComponentInfo info) {
        mName = String.valueOf(info.loadLabel(pm));
        mIcon = info.loadIcon(pm);
        mPackageName = info.packageName;
        mComponentName = new ComponentName(info.packageName, info.name);
    }

    public String getName() {
        return mName;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }
}
