package com.sonyericsson.extras.liveware.utils;

import android.content.Context;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.Feature;

/**
 * Utility class for tasks with educating the user about new accessories and features.
 */
public class EducationManager {

    /**
     * Educate the user on how to enable features by showing a notification of the accessory already
     * connected. Will only be shown once.
     * 
     * @param ctx A context
     * @param accy The Accessory to educate about
     * @param previousUiShown true if settings dialog or install dialog is shown
     * @return true if an education notification was shown.
     */
    public static boolean educateOnSettings(Context ctx, Accessory accy, boolean previousUiShown) {
        // The EDUCATION_LEVEL_SETTINGS bit of the education level marks that the first education
        // step has been applied.
        boolean showEducation = false;
        // The notification is shown only if no other UI was shown, that bit is unset, the accessory
        // has an app key or connect launch feature, and no host app is installed.
        if (!previousUiShown) {
            // Already educated?
            showEducation = (accy.getEducationLevel() & Accessory.EDUCATION_LEVEL_SETTINGS) == 0;
            if (showEducation) {
                // Show notification if has an app key or connect launch feature and no host app
                showEducation = false;
                showEducation |= accy.hasFeature(Feature.FEATURE_LIVEKEY);
                showEducation |= accy.hasFeature(Feature.FEATURE_APPLAUNCH);
                showEducation &= !PackageUtils.hasHostApp(ctx, accy);
            }
        }
        if (showEducation) {
            // Show educational notification
            NotificationUtils.showConnectionNotification(ctx, accy);
        }
        // The bit is set whenever it was unset, even if no notification was shown, so the
        // notification can never appear later for this accessory.
        if ((accy.getEducationLevel() & Accessory.EDUCATION_LEVEL_SETTINGS) == 0) {
            // Save first educational level applied even if showEducation is false
            Accessory.AccessoryEditor accyEditor = accy.edit().setEducationLevel(
                    accy.getEducationLevel() | Accessory.EDUCATION_LEVEL_SETTINGS);
            AccessoryManager.getInstance(ctx).updateAccessory(accyEditor);
        }
        return showEducation;
    }
}
