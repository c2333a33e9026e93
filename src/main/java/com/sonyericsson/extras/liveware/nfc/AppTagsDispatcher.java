/*
 * Handles an NDEF-discovered intent from an NFC app tag. Only the first record of the first
 * message is used: its payload is parsed as a URI, and a key tag URI leads to handleTagKey.
 * handleTagKey finds or creates an NFC key tag accessory that carries an app tags feature. When no
 * receiver is known for that feature, it can prompt the user through internalAttachUI. It then
 * broadcasts the tag code to the feature's receiver component. Accessories and features live in
 * the store behind AccessoryManager, NfcUtils and SettingsImporter.
 */
package com.sonyericsson.extras.liveware.nfc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.accessory.NfcData;
import com.sonyericsson.extras.liveware.accessory.SettingsImporter;
import com.sonyericsson.extras.liveware.settings.SettingsReader;
import com.sonyericsson.extras.liveware.utils.ApplicationData;
import com.sonyericsson.extras.liveware.utils.Dbg;
import com.sonyericsson.extras.liveware.utils.EducationManager;
import com.sonyericsson.extras.liveware.utils.LiveWareUri;
import com.sonyericsson.extras.liveware.utils.NfcUtils;
import com.sonyericsson.extras.liveware.utils.PackageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Dispatches NFC app tag events.
 */
public class AppTagsDispatcher {
    /**
     * Key prefix for product lookups in the raw accs resource; product id "42" gives the key
     * "nfc_product_42/common/name".
     */
    public static final String NFC_PRODUCT = "nfc_product_";

    /**
     * Handle an NFC tag.
     * 
     * @param ctx The context.
     * @param intent The intent.
     */
    public static void handleNfc(Context ctx, Intent intent) {
        if (Dbg.v())
            Dbg.v("handleNfc");

        // Intents with any other action are ignored without logging.
        if (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Only the first NDEF message is read, and the method stops quietly if there is none
            // or it is not an NdefMessage.
            if (rawMsgs == null || rawMsgs.length == 0 || rawMsgs[0] instanceof NdefMessage == false) {
                return;
            }
            
            NdefMessage msg = (NdefMessage) (rawMsgs[0]);
            NdefRecord[] records = msg.getRecords();
            // An empty message carries no payload to parse, so nothing is done.
            if (records.length == 0) {
                return;
            }
            
            NdefRecord rec = records[0];
            // The payload bytes are decoded with the platform default charset and then treated as
            // a URI string.
            String payload = new String(rec.getPayload());
            Uri uri = Uri.parse(payload);

            LiveWareUri lwUri;
            try {
                // URIs that LiveWareUri rejects end the handling here after an error log.
                lwUri = LiveWareUri.parse(uri);
            } catch (LiveWareUri.IllegalLiveWareUriException e) {
                if (Dbg.e())
                    Dbg.e("Illegal uri \"" + uri + "\" (" + e.getMessage() + ")");
                return;
            }

            // Only the key tag concept leads anywhere; every other concept is logged and dropped.
            switch (lwUri.getConcept()) {
                case LiveWareUri.CONCEPT_KEY_TAG:
                    handleTagKey(ctx,
                            lwUri.getProductId(),
                            lwUri.getProductName(),
                            lwUri.getTagCode(),
                            lwUri.getPackageName());
                    break;
                default:
                    if (Dbg.w())
                        Dbg.w("Unsupported concept: " + lwUri.getConcept());
                    break;
            }
        }
    }
    
    /**
     * Resolves the display name, ensures an accessory with an app tags feature exists, fixes up or
     * prompts for its receiver, and finally sends the tag code; every early return leaves the tag
     * code undelivered.
     */
    private static void handleTagKey(Context ctx, String productId, String productName, int tagCode, String companionPackageName) {
        if (Dbg.v())
            Dbg.v("handleTagKey");
        // Used only in the branch for an accessory already in the store and when sending fails.
        AccessoryManager accManager = AccessoryManager.getInstance(ctx);

        // Override the product name given in the intent by our own name, if one is listed.
        try {
            // The resource is opened and parsed again on every scan; an IOException keeps the name
            // taken from the URI.
            InputStream is = ctx.getResources().openRawResource(R.raw.accs);
            SettingsReader reader = SettingsReader.parse(is, false);
            // A missing key returns null, so the name from the URI stays in use.
            String alternativeProductName = reader.getString(NFC_PRODUCT + productId + "/common/name");
            if (alternativeProductName == null) {
                if (Dbg.v())
                    Dbg.v("Could not find an alternative name for NFC product id " + productId);
            } else {
                productName = alternativeProductName;
            }
        } catch (IOException e) {
            if (Dbg.v())
                Dbg.v("Could not find an alternative name for NFC product id " + productId);
        }

        // With no name from either the URI or the resource, no accessory is looked up or created.
        if (productName == null) {
            return;
        }
        
        Accessory acc;
        // On the first scan the accessory is created with a single app tags feature. Its receiver
        // is filled in only if the companion package already provides one.
        if (!NfcUtils.nfcAlreadyInDb(ctx, productId, productName)) {
            if (Dbg.v())
                Dbg.v("New TagKey");
            // A null result means the companion package offers no app tag receiver yet.
            ApplicationData appTagActivity = PackageUtils.getAppTagReceiver(ctx, companionPackageName);
            String tagFeatureReceiverPackage = null;
            String tagFeatureReceiverComponent = null;
            if (appTagActivity != null) {
                // Tag receiver already exists; use it.
                ComponentName cn = appTagActivity.getComponentName();
                tagFeatureReceiverPackage = cn.getPackageName();
                tagFeatureReceiverComponent = cn.getClassName();
            }
            // Receiver package and component stay null when no receiver was found, so the final
            // send step skips this first scan.
            Feature tagFeature = new Feature(Feature.FEATURE_APPTAGS,
                    tagFeatureReceiverPackage,
                    tagFeatureReceiverComponent,
                    "com.sonyericsson.extras.APPTAG",
                    Feature.APPSELECTION_MANDATORY, companionPackageName);
            List<Feature> featureList = new ArrayList<Feature>();
            featureList.add(tagFeature);
            
            NfcData nfcData = new NfcData(productId);
            
            SettingsImporter si = new SettingsImporter(ctx);
            // The product name is passed for both name arguments, and the product id goes in
            // through the NfcData.
            acc = si.filteredAddAccessory(productName, productName, "nfc", Accessory.BEARER_NFC,
                    Accessory.TYPE_NFC_KEY_TAG, false, true, false, featureList, null, null,
                    nfcData);

            if (appTagActivity == null) {
                // If the app tag receiver did not exist, send the install message to the user.
                // (If it did exist, it is attached above, and we need to skip this).
                internalAttachUI(ctx, acc, Feature.FEATURE_APPTAGS, false);
            }
        } else {
            // The lookup uses the same id and name pair as nfcAlreadyInDb, so a null here means
            // the two checks disagree.
            acc = NfcUtils.getAccessory(ctx, productId, productName);
            if (acc == null) {
                if (Dbg.e())
                    Dbg.e("Unable to retreive the accessory from the DB");
                return;
            }
            // If the accessory has no app tags feature, this branch does nothing and the send step
            // below also finds nothing to send.
            Feature feature = acc.getFeature(Feature.FEATURE_APPTAGS);
            if (feature != null){ 
                ApplicationData appTagActivity = PackageUtils.getAppTagReceiver(ctx, feature.getCompanionPkg());
                if (appTagActivity != null) {
                    // A component that is already set is kept even if the package now offers a
                    // different receiver.
                    if (feature.getComponentName() == null) {
                        Feature.FeatureEditor featureEditor = feature.edit();
                        featureEditor.setComponentName(appTagActivity.getComponentName());
                        accManager.updateFeature(featureEditor);
                    }
                } else if (feature.getAppSelection() == Feature.APPSELECTION_MANDATORY) {
                    internalAttachUI(ctx, acc, Feature.FEATURE_APPTAGS, false);
                }
            }
        }
        
        // Get the updated feature, and make sure it is configured.
        // Then send the tag code to the receiver.
        Feature feature = acc.getFeature(Feature.FEATURE_APPTAGS);
        // The tag code is dropped when the feature is disabled or still has no receiver component.
        if (feature != null
                && feature.getState() != Feature.STATE_DISABLED
                && feature.getComponentName() != null) {

            Intent tagKeyIntent = new Intent("com.sonyericsson.extras.APPTAG");
            tagKeyIntent.setComponent(feature.getComponentName());
            // The receiver gets the tag code together with the product name and id that were
            // resolved above.
            tagKeyIntent.putExtra("com.sonyericsson.extras.extra.TAG_CODE", tagCode);
            tagKeyIntent.putExtra("com.sonyericsson.extras.extra.ACCESSORY_NAME", productName);
            tagKeyIntent.putExtra("com.sonyericsson.extras.extra.ACCESSORY_ID", productId);
            tagKeyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ctx.sendBroadcast(tagKeyIntent);
            } catch (Exception e) {
                // Any exception from the broadcast is caught, and the feature is written back
                // through an editor instead of being sent.
                Feature.FeatureEditor fe = feature.edit();
                AccessoryManager.getInstance(ctx).updateFeature(fe);
            }
        }
    }

    /**
     * Always runs settings education. The install activity starts only when the feature's app
     * selection is not APPSELECTION_NEVER. acc must carry the given feature type.
     */
    private static void internalAttachUI(Context ctx, Accessory acc, int feature, boolean statusSubscribed) {
        // getFeature is assumed to be non-null here; callers pass a feature type the accessory has
        // just been given or looked up with.
        Feature f = acc.getFeature(feature);
        int level = f.getAppSelection();

        // Settings education runs first and does not depend on the app selection level.
        EducationManager.educateOnSettings(ctx, acc, false);
        if (level != Feature.APPSELECTION_NEVER) {
            Intent i = new Intent("com.sonyericsson.extras.liveware.SHOW_INSTALL_MSG");
            // The install message activity gets the accessory id, the feature type and the status
            // subscription flag, which is false for both callers in this class.
            i.putExtra("com.sonyericsson.extras.liveware.extra.accessory", acc.getId());
            i.putExtra("com.sonyericsson.extras.liveware.extra.feature_type", feature);
            i.putExtra("com.sonyericsson.extras.liveware.extra.sendsstatus", statusSubscribed);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        }
    }
}
