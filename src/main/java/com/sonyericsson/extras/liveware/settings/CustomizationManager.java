package com.sonyericsson.extras.liveware.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.asf.InstallReceiver;
import com.sonyericsson.extras.liveware.utils.AccessoryUtils;
import com.sonyericsson.extras.liveware.utils.Dbg;
import com.sonyericsson.extras.liveware.utils.PackageUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The Customization Manager reads customization directives from the standard Customization XML file
 * held in /etc/customization/settings/com/sonyericsson/extras/liveware/custom_settings.xml.
 * 
 * An example of customization file is:
 * 
 * <?xml version="1.0" encoding="UTF8"?>
 * <custom_settings version="2">
 *    <accessories>
 *      <e_dock>
 *        <catalog_app_id>
 *          com.sonyericsson.extras.liveware.PRODUCTCATALOGUE
 *        </catalog_app_id>
 *        <applaunch>
 *          <class_name>com.sonyericsson.extras.liveware.PRODUCTCATALOGUE</class_name>
 *          <package_name>com.sonyericsson.extras.liveware.PRODUCTCATALOGUE</package_name>
 *          <app_label>Preload App</app_label>
 *        </applaunch>
 *      </e_dock>
 *    </accessories>
 *  </custom_settings>
 * 
 */
public class CustomizationManager {

    /**
     * Created lazily. The context from the first getInstance call is kept for the life of the
     * process.
     */
    private static CustomizationManager sInstance;

    /** The application context. */
    private Context mCtx;

    /**
     * Default settings file that is the source of all customizations.
     */
    private static final String XML_CUSTOMIZATION_PATH = "/etc/customization/"
            + "settings/com/sonyericsson/extras/liveware/custom_settings.xml";

    /**
     * Preference name for the Customization data.
     */
    public static final String CUSTOM_PREF = "Custom";

    /**
     * Preference name for the Customization Version data.
     */
    private static final String VERSION_PREF = "XmlVersion";

    /**
     * Name identifying resource in XML for preloaded second app launcher.
     */
    public static final String FEATURENAME_APPLAUNCH = "applaunch";

    /**
     * Name identifying resource in XML for preloaded LiveKey app.
     */
    public static final String FEATURENAME_LIVEKEY = "livekey";

    private CustomizationManager(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Get instance of CustomizationManager.
     *
     * @param ctx The context
     * @return The CustomizationManager
     */
    public static CustomizationManager getInstance(Context ctx) {
        // A later call with a different context still returns the first instance.
        if (sInstance == null) {
            sInstance = new CustomizationManager(ctx);
        }
        return sInstance;
    }

    /**
     * Does a Test-Hijack of the CustomizationData.
     *
     * @param xmlData the xmlData string - example string:
     *        "<?xml version='1.0'
     *        encoding='utf-8'?><custom_settings version='1'><accessories><SmartWatch><catalog_app_id
     *        >com.sonyericsson.extras.liveware.PRODUCTCATALOGUE</catalog_app_id><a
     *        pplaunch><class_name>com.sonyericsson.extras.liveware.PRODUCTCATALOGUE
     *        </class_name>
     *        <package_name>com.sonyericsson.extras.liveware.PRODUCTCATALOGUE</package_name><app_lab
     *        el>PreloadApp</app_label></applaunch></SmartWatch></accessories></custom_settings>"
     *        .
     */
    public void testSetCustomizationData(byte[] xmlData) {
        // Copies the array so later changes by the caller have no effect. Null switches reading
        // back to the file.
        if (xmlData == null) {
            mTestXmlData = null;
        } else {
            mTestXmlData = xmlData.clone();
        }
    }

    /**
     * Resets the version (Unittest).
     */
    public void testResetVersion() {
        // With the version removed, the next updateCustomizations treats the XML as new and runs
        // upgrade again.
        SharedPreferences sp = mCtx.getSharedPreferences(CUSTOM_PREF, Context.MODE_PRIVATE);
        sp.edit().remove(VERSION_PREF).commit();
    }

    /**
     * Does internal init of the customization.
     *
     */
    public void updateCustomizations() {
        SettingsReader cs;
        int version;
        try {
            // A missing file means no customization. It returns before the stored version is read
            // or written.
            cs = SettingsReader.parse(getXmlInputStream(), false);
            version = cs.getVersion();
        } catch (FileNotFoundException e) {
            // No error since file is not mandatory.
            return;
        } catch (IOException e) {
            if (Dbg.e()) {
                Dbg.e("Trying to open settings file provoked error"); //$NON-NLS-1$
            }
            return;
        }

        SharedPreferences sp = mCtx.getSharedPreferences(CUSTOM_PREF, Context.MODE_PRIVATE);
        // Upgrades whenever the stored version differs in either direction. Stored 1 with file 2
        // upgrades, and so does stored 2 with file 1. A matching version is skipped.
        if (!sp.contains(VERSION_PREF)) {
            // The version is written only after upgrade succeeds, so a failed upgrade is tried
            // again on the next call.
            if (upgrade(cs)) {
                updateVersion(sp, version);
            }
        } else {
            int oldversion = sp.getInt(VERSION_PREF, -1);
            if (version != oldversion && upgrade(cs)) {
                updateVersion(sp, version);
            }
        }
    }

    /**
     * Reads the full set of features from the source XML file that are listed
     * for a newly added accessory.
     *
     * @param newAccessory a reference to the Accessory object just added
     * @param scanForPkg whether or not we are to scan for package existence
     * @return whether or not UI was issued
     */
    public boolean readCustomization(Accessory newAccessory, boolean scanForPkg) {
        // For each feature with a customized app, writes label, package and component to the
        // database. Returns true only if at least one install flow was started.
        boolean shownUI = false;
        for (Feature f : newAccessory.getFeatureList()) {
            // Each getter parses the XML again, so every feature here costs two full reads of the
            // file.
            String customApp = getDefaultApp(newAccessory, f.getType());
            String appLabel = getAppLabel(newAccessory, f.getType());

            if (customApp != null) {
                // getDefaultApp returns only the "package/class" form, so this unflatten gets both
                // parts.
                ComponentName cn = ComponentName.unflattenFromString(customApp);
                // Update values in Database
                Feature.FeatureEditor fe = f.edit();
                if (appLabel != null) {
                    fe.setCompanionName(appLabel);
                }
                fe.setCompanionPkg(cn.getPackageName());
                fe.setComponentName(cn);
                AccessoryManager.getInstance(mCtx).updateFeature(fe);

                // A missing package starts installation. A present package only shows the
                // customized message and does not set shownUI.
                if (scanForPkg) {
                    // Check for package existence
                    String pkgName = cn.getPackageName();
                    if (!PackageUtils.existsPackage(mCtx, pkgName)) {
                        // Attach UI and launch installation
                        AccessoryUtils.attachUi(mCtx, newAccessory, Feature.FEATURE_APPLAUNCH,
                                true, false);
                        InstallReceiver.runInstallReceiver(mCtx, pkgName,
                                newAccessory.getId(), f.getType(), false);
                        shownUI = true;
                    } else {
                        Intent i = new Intent("com.sonyericsson.extras.liveware.SHOW_CUSTOMIZED_MSG");
                        i.putExtra("com.sonyericsson.extras.liveware.extra.accessory", newAccessory.getId());
                        i.putExtra("com.sonyericsson.extras.liveware.extra.sendsstatus", false);
                        i.putExtra("com.sonyericsson.extras.liveware.extra.feature", f.getType());
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mCtx.startActivity(i);
                    }
                }
            }
        }
        return shownUI;
    }

    /**
     * Gets the companion application package for a specific accessory.
     *
     * @param accessory the accessory for which to find the default app
     * @return the companion application package or null if none
     */
    public String getCompanionApp(Accessory accessory) {
        // Returns the applaunch package even when no class_name is listed.
        return getPreferredApp(accessory, Feature.FEATURE_APPLAUNCH, true);
    }

    /**
     * Gets the default application component for a specific accessory.
     *
     * @param accessory the accessory for which to find the default app
     * @param feature the feature for which to find the default app
     * @return the default application or NULL if none
     */
    public String getDefaultApp(Accessory accessory, int feature) {
        // Returns null unless a package_name and a class_name are listed for the accessory and
        // feature.
        return getPreferredApp(accessory, feature, false);
    }

    /**
     * Upgrades the preferences w/ new customizations.
     *
     * @param cs the settings reader to use
     * @return false if the accessories could not be read
     */
    private boolean upgrade(SettingsReader cs) {
        AccessoryManager am = AccessoryManager.getInstance(mCtx);

        List<Accessory> accs = null;
        try {
            accs = am.getAllAccessories();
        } catch (AccessoryManager.AccessoryException e) {
            if (Dbg.e()) {
                Dbg.e("Couldn't get accessories", e); //$NON-NLS-1$
            }
        }

        // Returning false here keeps the caller from recording the new version.
        if (accs == null) {
            if (Dbg.e()) {
                Dbg.e("Got no accessories"); //$NON-NLS-1$
            }
            return false;
        }

        for (Accessory acc : accs) {
            List<Feature> features = acc.getFeatureList();

            for (Feature f : features) {
                // Feature types other than connect launch and app key give a null name, so the
                // query contains the literal segment "null".
                String fName = getFeatureName(f.getType());
                String clsName = cs.getString(getClassQuery(acc.getName(),
                            fName));
                String pkgName = cs.getString(getPackageQuery(acc
                            .getName(), fName));

                // Both entries are required; a partial entry is ignored. A complete entry
                // overwrites any component already stored.
                if (pkgName != null && clsName != null) {
                    Feature.FeatureEditor fe = f.edit();
                    fe.setComponentName(new ComponentName(pkgName,
                                clsName));
                    am.updateFeature(fe);
                }
            }
        }
        return true;
    }

    /**
     * Updates the stored version of the XML data.
     *
     * @param sp the Shared Preferences.
     * @param version the version number to store.
     */
    private void updateVersion(SharedPreferences sp, int version) {
        SharedPreferences.Editor e = sp.edit();
        e.putInt(VERSION_PREF, version);
        e.commit();
    }

    /**
     * Parses the file on every call. The result is the package alone, or "pkg/cls" such as
     * "com.example.app/com.example.app.Main". It is null when the file is missing or unreadable.
     */
    private String getPreferredApp(Accessory accessory, int feature,
            boolean getPackage) {
        try {
            String featureName = getFeatureName(feature);
            SettingsReader cs = SettingsReader.parse(getXmlInputStream(), false);
            String packageName = cs.getString(getPackageQuery(accessory.getName(),
                    featureName));
            String className = cs.getString(getClassQuery(accessory.getName(),
                    featureName));
            if (getPackage) {
                return packageName;
            } else if (className != null && packageName != null) {
                ComponentName component = new ComponentName(packageName, className);
                return component.flattenToString();
            }
        } catch (FileNotFoundException e) {
            // No error since file is not mandatory.
        } catch (IOException e) {
            if (Dbg.e()) {
                Dbg.e("Trying to open settings file provoked error"); //$NON-NLS-1$
            }
        }
        return null;
    }

    /**
     * Connect launch maps to applaunch and app key to livekey. Any other type logs an error and
     * yields null.
     */
    private String getFeatureName(int feature) {
        String featureName;
        switch (feature) {
        case Feature.FEATURE_APPLAUNCH:
            featureName = FEATURENAME_APPLAUNCH;
            break;
        case Feature.FEATURE_LIVEKEY:
            featureName = FEATURENAME_LIVEKEY;
            break;
        default:
            featureName = null;
            if (Dbg.e()) {
                Dbg.e("Unknown feature");
            }
        }
        return featureName;
    }

    /**
     * Accessory "e_dock" with "applaunch" gives "e_dock/applaunch/class_name".
     */
    private String getClassQuery(String accessory, String featureName) {
        return accessory + "/" + featureName + "/class_name";
    }

    private String getPackageQuery(String accessory, String featureName) {
        return accessory + "/" + featureName + "/package_name";
    }

    private String getAppLabelQuery(String accessory, String featureName) {
        return accessory + "/" + featureName + "/app_label";
    }

    /**
     * FileNotFoundException is an IOException, so a missing file also yields a null label.
     */
    private String getAppLabel(Accessory acc, int feature) {
        String featureName = getFeatureName(feature);
        String s = null;

        try {
            SettingsReader cs = SettingsReader.parse(getXmlInputStream(), false);
            s = cs.getString(getAppLabelQuery(acc.getName(),
                  featureName));
        } catch (IOException e) {
            // No label available.
        }
        return s;

    }

    /**
     * When set, this data replaces the customization file for every read.
     */
    private byte[] mTestXmlData;

    /**
     * Opens a fresh stream on each call. Test data takes precedence over the file.
     */
    private InputStream getXmlInputStream() throws IOException {
        if (mTestXmlData != null) {
            return new ByteArrayInputStream(mTestXmlData);
        }
        return new FileInputStream(XML_CUSTOMIZATION_PATH);
    }
}
