package com.sonyericsson.extras.liveware.accessory;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.settings.CustomizationManager;
import com.sonyericsson.extras.liveware.settings.SettingsReader;
import com.sonyericsson.extras.liveware.utils.Dbg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads accessory settings from the BCF file (bundled or test file) and
 * applies them when accessories and features are added.
 */
public class SettingsImporter {

    /**
     * Android context.
     */
    private Context mCtx;

    private static boolean sTestBcfFile = false;

    private static final String TEST_BCF_FILE = "lwm_preconf.xml"; //$NON-NLS-1$

    // Feature types
    private static final int TRUE = 1;
    private static final int FEATURE_COMMON = 100;
    private static final int FEATURE_UNKNOWN = 101;

    private static SettingsReader sSettingsReader = null;

    private static final Map<String, Integer> sBearerMap = new HashMap<String, Integer>();
    static {
        sBearerMap.put("audio", Accessory.BEARER_AUDIO); //$NON-NLS-1$
        sBearerMap.put("bt", Accessory.BEARER_BT); //$NON-NLS-1$
        sBearerMap.put("hdmi", Accessory.BEARER_HDMI); //$NON-NLS-1$
        sBearerMap.put("nfc", Accessory.BEARER_NFC); //$NON-NLS-1$
        sBearerMap.put("power", Accessory.BEARER_POWER); //$NON-NLS-1$
        sBearerMap.put("usb", Accessory.BEARER_USB); //$NON-NLS-1$
    }

    private static final Map<String, Integer> sTypeMap = new HashMap<String, Integer>();
    static {
        sTypeMap.put("aas", Accessory.TYPE_AAS_DEVICE); //$NON-NLS-1$
        sTypeMap.put("audio", Accessory.TYPE_AUDIO_DEVICE); //$NON-NLS-1$
        sTypeMap.put("charger", Accessory.TYPE_CHARGER_DEVICE); //$NON-NLS-1$
        sTypeMap.put("dock", Accessory.TYPE_DOCK_DEVICE); //$NON-NLS-1$
        sTypeMap.put("generic", Accessory.TYPE_GENERIC_DEVICE); //$NON-NLS-1$
        sTypeMap.put("headset", Accessory.TYPE_HEADSET_DEVICE); //$NON-NLS-1$
        sTypeMap.put("input", Accessory.TYPE_INPUT_DEVICE); //$NON-NLS-1$
        sTypeMap.put("nfc_key", Accessory.TYPE_NFC_KEY_TAG); //$NON-NLS-1$
        sTypeMap.put("ncf_launch", Accessory.TYPE_NFC_LAUNCH_TAG); //$NON-NLS-1$
    }

    /**
     * Creates a new settings importer object, using the provided
     * context.
     *
     * @param ctx A valid android context.
     */
    public SettingsImporter(Context ctx) {
        mCtx = ctx;
    }

    /**
     * This method adds all accessories that are found as "predefined" in the
     * accs.xml file.
     */
    public void importPredefinedAccessories() {

        SettingsReader rdr = loadAccs(true);
        AccessoryManager am = AccessoryManager.getInstance(mCtx);

        // Accumulate added accessories for later customization
        List<AccessoryManager.AccessoryData> accyBatch = new ArrayList<AccessoryManager.AccessoryData>();

        // Query for each accessory
        // Step 1: build list of features
        for (String type : rdr.getTypes()) {

            int predef = Integer.parseInt(rdr.getString(getPredefQuery(type)));
            if (predef == TRUE) {
                String name = rdr.getString(getNameQuery(type));
                String iconUri = rdr.getString(getIconQuery(type));

                String bearerString = rdr.getString(getBearerQuery(type));
                if (bearerString == null || bearerString.equals("")) { //$NON-NLS-1$
                    throw new IllegalArgumentException("Predefined accessory "
                            + type
                            + " is missing bearer definition"); //$NON-NLS-1$ //$NON-NLS-2$
                }

                int bearer = sBearerMap.get(bearerString);

                String accessoryTypeString = rdr.getString(getTypeQuery(type));
                if (accessoryTypeString == null || accessoryTypeString.equals("")) { //$NON-NLS-1$
                    throw new IllegalArgumentException("Predefined accessory "
                            + type
                            + " is missing type definition"); //$NON-NLS-1$ //$NON-NLS-2$
                }

                int accessoryType = sTypeMap.get(rdr.getString(getTypeQuery(type)));
                int removable = Integer.parseInt(rdr.getString(getRemovableQuery(type)));

                String notifyText = rdr.getString(getNotifyQuery(type));
                boolean notify = false;
                if (notifyText != null && notifyText.equals("1")) { //$NON-NLS-1$
                    notify = true;
                }

                List<String> features = rdr.getFeatures(type);
                List<Feature> fl = new ArrayList<Feature>();

                for (String f : features) {

                    int fPredef = Integer.parseInt(rdr.getString(getFeaturePredefQuery(type, f)));
                    int featureType = parseFeature(f);

                    if (featureType == FEATURE_UNKNOWN) {
                        throw new IllegalArgumentException(
                                "Found an unknown feature " + f); //$NON-NLS-1$
                    }

                    if (featureType != FEATURE_COMMON && fPredef == TRUE) {
                        String clsName = rdr.getString(getFeatureClassQuery(type, f));
                        String pkgName = rdr.getString(getFeaturePackageQuery(type, f));
                        String intentName = rdr.getString(getFeatureIntentQuery(type, f));
                        String compPkg = rdr.getString(getFeatureCompanionPkgQuery(type, f));
                        int appSel = Integer.parseInt(rdr.getString(getFeatureAppSelQuery(type, f)));

                        Feature newFeature = new Feature(featureType,
                                pkgName,
                                clsName,
                                intentName,
                                appSel,
                                compPkg);

                        String compLbl = rdr.getString(getFeatureCompanionNameQuery(type, f));
                        if (compPkg != null) {
                            newFeature.setCompanionName(compLbl);
                        }

                        // App launch without app selection starts disabled
                        if (newFeature.getAppSelection() == Feature.APPSELECTION_NEVER
                                && newFeature.getType() == Feature.FEATURE_APPLAUNCH) {
                            newFeature.setState(Feature.STATE_DISABLED);
                        }

                        fl.add(newFeature);
                    }
                }

                // Get resources to access icons and strings
                Resources rm = mCtx.getResources();

                // Use system-provided icon if available
                int resId = rm.getIdentifier("accy_" + iconUri, //$NON-NLS-1$
                                             "drawable", //$NON-NLS-1$
                                             "com.sonyericsson.extras.liveware"); //$NON-NLS-1$
                if (resId == 0) {
                    // No matching icon found, use default
                    iconUri = "generic_extra"; //$NON-NLS-1$
                }

                // Use system-provided name if available
                int strId = rm.getIdentifier("name_" + name.toLowerCase(), //$NON-NLS-1$
                                             "string", //$NON-NLS-1$
                                             "com.sonyericsson.extras.liveware"); //$NON-NLS-1$
                String userDefName = name;
                if (strId != 0) {
                    userDefName = mCtx.getString(strId);
                }

                AccessoryManager.AccessoryData newAccy = new AccessoryManager.AccessoryData(name,
                        userDefName,
                        iconUri,
                        bearer,
                        accessoryType,
                        false, // Connected
                        removable == 1,
                        notify,
                        fl,
                        null,
                        null,
                        null);
                accyBatch.add(newAccy);
            }
        }

        // Step 2: save to database
        List<Accessory> accys = am.addAccessoryBatch(accyBatch);

        // Step 3: read per-accessory customizations
        for (Accessory accy : accys) {
            CustomizationManager.getInstance(mCtx).readCustomization(accy, false);
        }
    }

    /**
     * This method checks if a feature is defined for the specified accy, if not it sets it
     * the default value.
     *
     * We always prefer values from the config file.
     *
     * @param acc The accessory to check settings for.
     * @param type The type of feature.
     * @param pkgName
     * @param clsName
     * @param intent
     * @param appSelection
     * @param compPkg
     *
     */
    public void filteredAddFeature(Accessory acc,
            int type,
            String pkgName,
            String clsName,
            String intent,
            int appSelection,
            String compPkg) {
        SettingsReader rdr = loadAccs(false);

        // Check priority of per-customer settings over accessory defaults
        String accName = acc.getName();
        String fName = getFeatureName(type);

        String updatedClsName = rdr.getString(getFeatureClassQuery(accName, fName));
        String updatedPkgName = rdr.getString(getFeaturePackageQuery(accName, fName));

        if (updatedClsName != null && updatedPkgName != null) {
            pkgName = updatedPkgName;
            clsName = updatedClsName;
        }

        String updatedIntent = rdr.getString(getFeatureIntentQuery(accName, fName));
        if (updatedIntent != null) {
            intent = updatedIntent;
        }

        String updatedCompName = rdr.getString(getFeatureCompanionNameQuery(accName, fName));
        String updatedCompPkg = rdr.getString(getFeatureCompanionPkgQuery(accName, fName));

        if (updatedCompName != null && updatedCompPkg != null) {
            compPkg = updatedCompPkg;
        }

        Feature feature = new Feature(type, pkgName, clsName, intent, appSelection, compPkg);
        if (!acc.hasFeature(type)) {
            Accessory.AccessoryEditor ae = acc.edit();
            ae.addFeature(feature);
            AccessoryManager.getInstance(mCtx).updateAccessory(ae);
        }
    }

    /**
     * Returns true if there are settings available for the specified
     * accessory.
     *
     * @param accessoryName
     *
     * @return True if there are settings for this accessory.
     */
    public boolean hasSettings (String accessoryName) {
        boolean found = false;
        SettingsReader rdr = loadAccs(false);
        if (rdr != null) {
            List<String> preparedAccs = rdr.getTypes();
            for (String p : preparedAccs) {
                if (p.equals(accessoryName)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Prefer values from settings from configuration file.
     *
     * @param name Name of the accessory.
     * @param userDefName User-specified software name of the accessory.
     * @param iconURL User-specified icon URI.
     * @param bearer Accessory bearer (BT, USB, etc).
     * @param type Accessory type.
     * @param connected True if the accessory is connected.
     * @param removable True if the accessory can be removed.
     * @param notifyExternal True if the accessory should be shown in the messages feed.
     * @param featureList List of features.
     * @param usbData The USB data or null if not applicable.
     * @param btData The Bluetooth data or null if not applicable.
     * @param nfcData The NFC data or null if not applicable.
    *
    * @return Newly added accessory.
    */
    public Accessory filteredAddAccessory(String name,
            String userDefName,
            String iconURL,
            int bearer,
            int type,
            boolean connected,
            boolean removable,
            boolean notifyExternal,
            List<Feature> featureList,
            UsbData usbData,
            BtData btData,
            NfcData nfcData) {

        SettingsReader rdr = loadAccs(false);

        // Check priority of per-customer settings over accessory defaults
        if (rdr != null) {
            List<String> preparedAccs = rdr.getTypes();
            String typeName = null;
            for (String prepared : preparedAccs) {
                if (name.equals(prepared)) {
                    typeName = prepared;
                    break;
                } else {
                    String tName = rdr.getString(getNameQuery(prepared));
                    if (name.equals(tName)) {
                        typeName = prepared;
                        break;
                    }
                }
            }

            if (typeName != null) {
                // Check to see if there is a reference to a string resource
                // In this case, the first element of the user defined name
                // is an @, followed by a string resource in this form:
                // name_pkg (example: name_com_sonyericsson_extras_liveware_controller)
                String udn = rdr.getString(getNameQuery(typeName));
                if (!TextUtils.isEmpty(udn)) {
                    if (udn.charAt(0) == '@') {
                        Resources rm = mCtx.getResources();
                        String resName = udn.substring(1);
                        int id = rm.getIdentifier(resName,
                                                  "string", //$NON-NLS-1$
                                                  "com.sonyericsson.extras.liveware"); //$NON-NLS-1$
                        String rdn = mCtx.getString(id);
                        if (!TextUtils.isEmpty(rdn)) {
                            userDefName = rdn;
                        }
                    } else {
                        userDefName = udn;
                    }
                }

                String ico = rdr.getString(getIconQuery(typeName));
                if (ico != null) {
                    iconURL = ico;
                }

                String notify = rdr.getString(getNotifyQuery(typeName));
                if (notify != null) {
                    if (notify.equals("1")) { //$NON-NLS-1$
                        notifyExternal = true;
                    } else if (notify.equals("0")) { //$NON-NLS-1$
                        notifyExternal = false;
                    }
                }

                for (Feature f : featureList) {
                    String fName = getFeatureName(f.getType());

                    String clsName = rdr.getString(getFeatureClassQuery(typeName, fName));
                    String pkgName = rdr.getString(getFeaturePackageQuery(typeName, fName));

                    if (pkgName != null && clsName != null) {
                        f.setPackageName(pkgName);
                        f.setClassName(clsName);
                    }

                    String compPkg = rdr.getString(getFeatureCompanionPkgQuery(typeName, fName));
                    if (compPkg != null) {
                        f.setCompanionPkg(compPkg);
                    }

                    String compName = rdr.getString(getFeatureCompanionNameQuery(typeName, fName));
                    if (compName != null) {
                        f.setCompanionName(compName);
                    }

                    String intent = rdr.getString(getFeatureIntentQuery(typeName, fName));
                    if (intent != null) {
                        f.setIntent(intent);
                    }

                    String noteLevel = rdr.getString(getFeatureNotificationLevelQuery(typeName,
                            fName));
                    if (noteLevel != null) {
                        int level = Integer.parseInt(noteLevel);
                        f.setAppSelection(level);
                        if (f.getType() == Feature.FEATURE_APPLAUNCH
                                && level == Feature.APPSELECTION_MANDATORY
                                && f.getState() == Feature.STATE_DISABLED) {
                            f.setState(Feature.STATE_ENABLED);
                        }
                    }

                    if (f.getAppSelection() == Feature.APPSELECTION_NEVER
                            && f.getType() == Feature.FEATURE_APPLAUNCH) {
                        f.setState(Feature.STATE_DISABLED);
                    }
                }
            }
        }
        return AccessoryManager.getInstance(mCtx).addAccessory(name,
                userDefName,
                iconURL,
                bearer,
                type,
                connected,
                removable,
                notifyExternal,
                featureList,
                usbData,
                btData,
                nfcData);
    }

    /**
     * Returns the feature name used for a specific feature type.
     * This will be the string inside the name tags in accs.xml.
     * @param featureType The feature type.
     * @return The feature name.
     */
    private String getFeatureName(int featureType)
    {
        switch (featureType) {
            case Feature.FEATURE_APPLAUNCH:
                return "applaunch"; //$NON-NLS-1$
            case Feature.FEATURE_LIVEKEY:
                return "livekey"; //$NON-NLS-1$
            case Feature.FEATURE_APPTAGS:
                return "apptags"; //$NON-NLS-1$
            case Feature.FEATURE_SMARTLAUNCH:
                return "smartlaunch"; //$NON-NLS-1$
            default:
                return null;
        }
    }

    /**
     * Gets the query for the notification level of the accessory feature.
     *
     * @param type
     * @param feature
     * @return The query.
     */
    private String getFeatureNotificationLevelQuery(String type, String feature) {
        return featureQuery(type, feature, "notification_level"); //$NON-NLS-1$
    }

    /**
     * Gets the query for the intent of the feature.
     *
     * @param type
     * @param feature
     * @return The query.
     */
    private String getFeatureIntentQuery(String type, String feature) {
        return featureQuery(type, feature, "intent"); //$NON-NLS-1$
    }

    /**
     * Gets the query for the name of the application to start upon launch.
     *
     * @param type
     * @param feature
     * @return The query.
     */
    private String getFeaturePackageQuery(String type, String feature) {
        return featureQuery(type, feature, "package_name"); //$NON-NLS-1$
    }

    /**
     * Gets the query for the name of the companion class.
     *
     * @param type
     * @param feature
     * @return The query.
     */
    private String getFeatureClassQuery(String type, String feature) {
        return featureQuery(type, feature, "class_name"); //$NON-NLS-1$
    }

    /**
     * Gets the query for the name of the feature's companion.
     *
     * @param type
     * @param feature
     * @return The query.
     */
    private String getFeatureCompanionNameQuery(String type, String feature) {
        return featureQuery(type, feature, "app_label"); //$NON-NLS-1$
    }

    /**
     * Gets the query for the feature's companion package.
     *
     * @param type
     * @param feature
     * @return The query.
     */
    private String getFeatureCompanionPkgQuery(String type, String feature) {
        return featureQuery(type, feature, "companion_pkg"); //$NON-NLS-1$
    }

    /**
     * Gets the query for the application selection capability of this feature.
     *
     * @param type
     * @param feature
     * @return The query.
     */
    private String getFeatureAppSelQuery(String type, String feature) {
        return featureQuery(type, feature, "notification_level"); //$NON-NLS-1$
    }

    /**
     * Composes a query.
     *
     * @param type The feature type.
     * @param feature The name of the feature.
     * @param string The parameter to get.
     * @return The query.
     */
    private String featureQuery(String type, String feature, String string) {
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        sb.append("/"); //$NON-NLS-1$
        sb.append(feature);
        sb.append("/"); //$NON-NLS-1$
        sb.append(string);
        return sb.toString();
    }

    /**
     * Takes a feature name and returns a known
     * feature type as an int.
     *
     * @param f Feature name.
     *
     * @return Int-constant for feature.
     */
    private int parseFeature(String f) {

        if (f.equals("applaunch")) { //$NON-NLS-1$
            return Feature.FEATURE_APPLAUNCH;
        } else if (f.equals("livekey")) { //$NON-NLS-1$
            return Feature.FEATURE_LIVEKEY;
        } else if (f.equals("common")) { //$NON-NLS-1$
            return FEATURE_COMMON;
        } else if (f.equals("apptags")) { //$NON-NLS-1$
            return Feature.FEATURE_APPTAGS;
        } else if (f.equals("smartlaunch")) { //$NON-NLS-1$
            return Feature.FEATURE_SMARTLAUNCH;
        }

        return FEATURE_UNKNOWN;
    }

    /**
     * Gets the query to check if this feature should be added as predefined
     * or not.
     *
     * @param type
     *            The type to look for.
     * @param feature
     *            The feature to look for.
     *
     * @return The query String.
     */
    private String getFeaturePredefQuery(String type, String feature) {
        return featureQuery(type, feature, "predefined"); //$NON-NLS-1$
    }

    /**
     * Gets the query to decide if the accy may be removed at run-time.
     *
     * @param type The type to look for.
     *
     * @return The query String.
     */
    private String getRemovableQuery(String type) {
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        sb.append("/common/removable"); //$NON-NLS-1$
        return sb.toString();

    }

    /**
     * Gets the query to check if this accessory should be added as predefined
     * or not.
     *
     * @param type The type to look for.
     *
     * @return The query String.
     */
    private String getPredefQuery(String type) {
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        sb.append("/common/predefined"); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * Gets the query to retrieve the name of a certain type.
     *
     * @param type The type to look for.
     *
     * @return The query String.
     */
    private String getNameQuery(String type) {
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        sb.append("/common/name"); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * Gets the query for the accessory icon.
     *
     * @param type
     *            The type to look for.
     *
     * @return The query String.
     */
    private String getIconQuery(String type) {
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        sb.append("/common/icon"); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * Gets the query for the option "notify_external" for an accessory type.
     *
     * @param type
     *            The type to look for.
     *
     * @return The query String.
     */
    private String getNotifyQuery(String type) {
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        sb.append("/common/notify_external"); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * Gets the query for the option "bearer" for an accessory type.
     *
     * @param type
     *            The type to look for.
     *
     * @return The query String.
     */
    private String getBearerQuery(String type) {
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        sb.append("/common/bearer"); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * Gets the query for the option "type" for an accessory type.
     *
     * @param type
     *            The type to look for.
     *
     * @return The query String.
     */
    private String getTypeQuery(String type) {
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        sb.append("/common/type"); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * Parses the bcf-file. Whether to read the file from a
     * a file system or from resources (R.raw) is dependent on
     * a flag that is set based on if a config file exists or not.
     *
     * @return Settings in a readable form.
     */
    private SettingsReader loadAccs(boolean onlyIncludePredefinedAccys) {
        InputStream in = null;

        if (sTestBcfFile) {
            try {
                File sd = Environment.getExternalStorageDirectory();
                File file = new File(sd, TEST_BCF_FILE);
                in = new FileInputStream(file);
            } catch (Exception e) {
                Dbg.e("File not found exception!: " + e.getMessage()); //$NON-NLS-1$
            }
        }

        if (in == null) {
            in = mCtx.getResources().openRawResource(R.raw.accs);
        }

        SettingsReader result = null;
        try {
            result = SettingsReader.parse(in, onlyIncludePredefinedAccys);
        } catch (IOException ioe) {
            // Parse failure yields null
        }
        return result;
    }

    /**
     * Gets the respective setting for the specified accessory,
     * returns null if it's not set.
     *
     * @param acc The accessory to fetch the setting for.
     * @param field The parameter to fetch.
     * @return The parameter setting.
     */
    public String getSetting(String acc, String field) {
        if (sSettingsReader == null) {
            sSettingsReader = loadAccs(false);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(acc);
        sb.append("/common/"); //$NON-NLS-1$
        sb.append(field);

        return sSettingsReader.getString(sb.toString());
    }

    /**
     * Gets a specific parameter making the call in a more specific
     * scope (at the feature level) in the config.
     *
     * @param acc The name of the accessory containing the feature.
     * @param feature The type of feature to look for values for.
     * @param field The parameter to fetch.
     * @return The parameter requested.
     */
    public String getFeatureSetting(String acc, int feature, String field) {
        if (sSettingsReader == null) {
            sSettingsReader = loadAccs(false);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(acc);
        sb.append("/"); //$NON-NLS-1$
        sb.append(getFeatureName(feature));
        sb.append("/"); //$NON-NLS-1$
        sb.append(field);

        return sSettingsReader.getString(sb.toString());
    }


    /**
     * Checks if a test BCF file exists on external storage or not.
     *
     * @param context The current android context.
     */
    public static void initTestBcfFlag(Context context) {
        // Check first if a BCF XML file exists. If so we should set a flag
        // to fetch BCF data from this file instead of the default one
        // that has been bundled with the app.
        //
        // We'll also print information about it to logcat so that the
        // user gets feedback on whether their file was found.

        sTestBcfFile = false;
        File sd = Environment.getExternalStorageDirectory();
        File file = new File(sd, TEST_BCF_FILE);
        try {
            InputStream in = new FileInputStream(file);
            in.close();
            sTestBcfFile = true;
            Dbg.d("Found " + TEST_BCF_FILE + " in " + file.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (IOException ioe) {
        }
    }

}
