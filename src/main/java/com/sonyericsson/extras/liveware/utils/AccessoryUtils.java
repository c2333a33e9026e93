package com.sonyericsson.extras.liveware.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.accessory.UsbData;
import com.sonyericsson.extras.liveware.asf.event.AudioConnectionHandler;
import com.sonyericsson.extras.liveware.asf.event.PowerConnectionHandler;
import com.sonyericsson.extras.liveware.asf.event.SemcUsbConnectionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Utility class for accessory related tasks
 * 
 */
public final class AccessoryUtils {

    /**
     * Intent sent when a user tries to access a feature that isn't installed
     */
    public static final String INSTALL_INTENT = "com.sonyericsson.extras.liveware.SHOW_INSTALL_MSG";

    private AccessoryUtils() {
    }

    /**
     * Looks up accessories given by their address if stored in databases
     * 
     * @param ctx A Context
     * @param address The address of the accessory to look for
     * @return Accessories if found, null if not
     */
    public static List<Accessory> lookupAccessoryFromAddress(Context ctx, String address) {
        // Returns null both when the lookup fails and when nothing matches, never an empty list.
        List<Accessory> result = null;
        try {
            result = AccessoryManager.getInstance(ctx).getAccessoriesByBtData(address);
        } catch (AccessoryManager.AccessoryException e) {
            return result;
        }
        if (result.size() <= 0) {
            result = null;
        }
        return result;
    }

    /**
     * Searches after an accessory specified by name
     * 
     * @param ctx A Context
     * @param name Name of the accessory
     * @return the first Accessory if found, null if not
     */
    public static Accessory lookupAccessoryFromName(Context ctx, final String name) {
        final List<Accessory> result = getAllWithName(ctx, name);
        final Accessory acc;
        // Several accessories can share a name. Only the first one returned is used.
        if (result != null && result.size() > 0) {
            acc = result.get(0);
        } else {
            acc = null;
        }
        return acc;
    }

    /**
     * Gets all accessories with a specified name
     * 
     * @param ctx A Context
     * @param name The name of the accessory
     * @return All accessories found
     */
    public static List<Accessory> getAllWithName(Context ctx, final String name) {
        // Null signals a lookup error. An empty list means no match.
        List<Accessory> result;
        try {
            result = AccessoryManager.getInstance(ctx).getAccessoriesByName(name);
        } catch (AccessoryManager.AccessoryException e) {
            if (Dbg.e()) {
                Dbg.e("Error getting accessory " + name + ": " + e);
            }
            result = null;
        }
        return result;
    }

    /**
     * Searches after an accessory specified by name and USB serial
     * 
     * @param ctx A Context
     * @param name Name of the accessory
     * @param serial the USB serial of the accessory
     * @return the Accessory if found, null if not
     */
    public static Accessory lookupAccessoryFromSerial(Context ctx, final String name,
            final String serial) {
        final List<Accessory> result = getAllWithName(ctx, name);
        if (result != null) {
            for (Accessory acc : result) {
                final UsbData usb = acc.getUsbData();
                // serial must not be null. Accessories without USB data are skipped.
                if (usb != null && serial.equals(usb.getSerial())) {
                    return acc;
                }
            }
        }
        return null;
    }

    /**
     * Looks up an accessory given by vendor and product id if stored in databases
     * 
     * @param ctx A Context
     * @param vid The vendor id of the accessory
     * @param pid The product id of the accessory
     * @return Accessory if found, null if not
     */
    public static Accessory lookupAccessoryFromVidPid(Context ctx, int vid, int pid) {
        // First match only. Returns null when there is no match or the lookup fails.
        Accessory result = null;
        List<Accessory> accessories;
        try {
            accessories = AccessoryManager.getInstance(ctx).getAccessoriesByUsbData(vid, pid);
        } catch (AccessoryManager.AccessoryException e) {
            return result;
        }
        if (accessories.size() > 0) {
            result = accessories.get(0);
        }
        return result;
    }

    /**
     * Gets an Icon for a specified accessory
     * 
     * @param ctx A Context
     * @param acc The Accessory whose icon should be returned
     * @param fullScale true if a full scale icon is required, false otherwise
     * @return Drawable of the icon, default icon if not found
     */
    public static Drawable getIcon(Context ctx, Accessory acc, boolean fullScale) {
        // Lookup order: "accy_<iconUri>_full" (only when fullScale), then "accy_<iconUri>", then a
        // file named iconUri in the app's files directory, then the generic icon. For example,
        // iconUri "foo" with fullScale tries "accy_foo_full" first. getIdentifier returns 0 for a
        // missing resource.
        final String iconUri = acc.getIconUri();
        final Resources res = ctx.getResources();
        int id = 0;
        final String fullName;
        if (fullScale) {
            fullName = "accy_" + iconUri + "_full";
            id = res.getIdentifier(fullName, "drawable", "com.sonyericsson.extras.liveware");
        }
        if (id == 0) {
            final String smallName = "accy_" + iconUri;
            id = res.getIdentifier(smallName, "drawable", "com.sonyericsson.extras.liveware");
        }
        final Drawable result;
        if (id > 0) {
            result = res.getDrawable(id);
        } else {
            final File localDir = ctx.getFilesDir();
            // Reads the file written by saveIcon under the same name.
            result = BitmapDrawable.createFromPath(localDir.getAbsolutePath() + "/" + iconUri);
            if (result == null) {
                int defIcon;
                // The generic fallback respects fullScale, but the file fallback has no full-scale
                // variant.
                if (fullScale) {
                    defIcon = R.drawable.accy_generic_extra_full;
                } else {
                    defIcon = R.drawable.accy_generic_extra;
                }
                return res.getDrawable(defIcon);
            }
        }
        return result;
    }

    /**
     * Gets the dialog common icon for given accessory id. If this is not found the check if accy
     * icon exists and use that instead or the default accy icon.
     * 
     * @param ctx A Context
     * @param acc The Accessory whose icon should be returned
     * @param fullScale true if a full scale icon is required, false otherwise
     * @return Drawable of the icon, default icon if not found
     */
    public static Drawable getDialogIcon(Context ctx, Accessory acc, boolean fullScale) {
        // Tries "dlg_<iconUri>_full" (only when fullScale), then "dlg_<iconUri>". Otherwise it
        // falls back to the small accessory icon, whatever fullScale is.
        final String iconUri = acc.getIconUri();

        final Resources res = ctx.getResources();
        int id = 0;
        final Drawable result;
        final String fullName;
        if (fullScale) {
            fullName = "dlg_" + iconUri + "_full";
            id = res.getIdentifier(fullName, "drawable", "com.sonyericsson.extras.liveware");
        }
        if (id == 0) {
            final String name = "dlg_" + iconUri;
            id = res.getIdentifier(name, "drawable", "com.sonyericsson.extras.liveware");
        }
        if (id > 0) {
            result = res.getDrawable(id);
        } else {
            result = getIcon(ctx, acc, false);
        }
        return result;
    }

    // CHECKSTYLE:OFF Method length
    /**
     * Extracts an Accessory type from a serial.
     * 
     * @param serial The serial string of the accessory
     * @return The Accessory type defined by its serial, TYPE_GENERIC_DEVICE if the serial method
     *         isn't applicable
     */
    public static int typeFromSerial(String serial) {
        // Serials shorter than 21 characters, or null, give the generic type.
        int result = Accessory.TYPE_GENERIC_DEVICE;
        if (serial != null && serial.length() >= 21) {
            final char vendorSelect = serial.charAt(15);
            // Subtracting 'A' - 1 turns the letter into a number: 'A' gives 1, 'B' 2, 'C' 3, 'D'
            // 4. So A gives the charger type, C the dock type, D the input type, and any other
            // letter the generic type.
            final char baseVal = 'A' - 1;
            // The letter at position 15 selects the type group
            switch (vendorSelect - baseVal) {
                case 1:
                    result = Accessory.TYPE_CHARGER_DEVICE;
                    break;
                case 2:
                    // A serial too short to hold position 41 gets the group's default, the headset
                    // type.
                    switch (serial.length() > 41 ? serial.charAt(41) : ' ') {
                        case '0':
                        case '3':
                            result = Accessory.TYPE_AUDIO_DEVICE;
                            break;
                        case '1':
                        case '2':
                        case '4':
                        default:
                            result = Accessory.TYPE_HEADSET_DEVICE;
                            break;
                    }
                    break;
                case 3:
                    result = Accessory.TYPE_DOCK_DEVICE;
                    break;
                case 4:
                    result = Accessory.TYPE_INPUT_DEVICE;
                    break;
                default:
                    result = Accessory.TYPE_GENERIC_DEVICE;
            }
        }
        return result;
    }

    // CHECKSTYLE:ON
    /**
     * Clears all connected accessory states to false
     * 
     * @param ctx A Context
     */
    public static void clearConnected(final Context ctx) {
        // Each accessory is updated on its own. If one update fails, the earlier ones stay
        // applied.
        final AccessoryManager am = AccessoryManager.getInstance(ctx);
        try {
            final List<Accessory> accs = am.getConnectedAccessories();
            // TODO: Update within transaction
            for (Accessory acc : accs) {
                final Accessory.AccessoryEditor editor = acc.edit();
                editor.setConnected(false);
                am.updateAccessory(editor);
            }
        } catch (AccessoryManager.AccessoryException e) {
            Dbg.e("Could not get list of connected accys");
        }
    }

    /**
     * Writes icon data into internal storage with given name.
     * 
     * @param ctx A Context
     * @param iconUri the file name of the icon
     * @param iconData the byte array holding the image data.
     * @throws IOException if there is not enough space or IO Error.
     */
    public static void saveIcon(Context ctx, String iconUri, byte[] iconData) throws IOException {
        // MODE_PRIVATE replaces any existing file of the same name. The file is readable only by
        // this app.
        final FileOutputStream output = ctx.openFileOutput(iconUri, Context.MODE_PRIVATE);
        try {
            output.write(iconData);
        } finally {
            output.close();
        }
    }

    /**
     * Do the actual UI attaching.
     * 
     * @param ctx The Context.
     * @param acc Accessory for which to attach UI.
     * @param featureType the feature type to attach UI for.
     * @param firstTime not used.
     * @param statusSubscribed if status subscription should be sent home when feature is set
     *            active.
     * @return True if the install message was shown, false otherwise.
     */
    public static boolean attachUi(final Context ctx, final Accessory acc, final int featureType,
            final boolean firstTime, boolean statusSubscribed) {
        // The accessory must have a feature of this type, since the result is used without a null
        // check.
        final Feature feature = acc.getFeature(featureType);
        final int appSelection = feature.getAppSelection();
        // Education runs before the state check, so it happens even when no UI is attached.
        EducationManager.educateOnSettings(ctx, acc, false);

        // Connect launch and app key features only proceed in the setup state
        if (featureType == Feature.FEATURE_APPLAUNCH || featureType == Feature.FEATURE_LIVEKEY) {
            if (feature.getState() != Feature.STATE_SETUP) {
                return false;
            }
        }

        // When the companion or the feature's package is installed, the feature is made active and
        // no install message is shown.
        if (appSelection == Feature.APPSELECTION_MANDATORY
                && featureType == Feature.FEATURE_APPLAUNCH) {
            // Set the feature active if its companion or package is installed
            if (PackageUtils.existsPackage(ctx, feature.getCompanionPkg())) {
                AccessoryManager.getInstance(ctx).updateFeature(
                        feature.edit().setState(Feature.STATE_ENABLED));
                return false;
            } else if (PackageUtils.existsPackage(ctx, feature.getPackageName())) {
                AccessoryManager.getInstance(ctx).updateFeature(
                        feature.edit().setState(Feature.STATE_ENABLED));
                return false;
            }
        }
        // Need to show install message
        final Intent i = new Intent(INSTALL_INTENT);
        i.putExtra("com.sonyericsson.extras.liveware.extra.accessory", acc.getId());
        i.putExtra("com.sonyericsson.extras.liveware.extra.feature_type", featureType);
        i.putExtra("com.sonyericsson.extras.liveware.extra.sendsstatus", statusSubscribed);
        // Required when ctx is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
        return true;
    }

    /**
     * Replaces the LiveView connect launch feature with a smart launch feature that keeps its
     * settings.
     * 
     * @param ctx A Context
     */
    public static void migrateLiveViewSettings(Context ctx) {
        AccessoryManager am = AccessoryManager.getInstance(ctx);
        Accessory liveView = lookupAccessoryFromName(ctx, "LiveView");
        if (liveView != null) {
            Feature oldFeature = liveView.getFeature(Feature.FEATURE_APPLAUNCH);
            if (oldFeature != null) {
                // The smart launch feature copies package, class, intent, app selection and
                // companion package from the old one.
                Feature newFeature = new Feature(Feature.FEATURE_SMARTLAUNCH, oldFeature
                        .getPackageName(),
                        oldFeature.getClassName(), oldFeature.getIntent(), oldFeature
                        .getAppSelection(), oldFeature.getCompanionPkg());
                Accessory.AccessoryEditor accEd = liveView.edit().removeFeature(oldFeature).addFeature(
                        newFeature);
                // The accessory update stores the swapped feature. The companion name and the
                // enabled state are then written by a separate feature update.
                am.updateAccessory(accEd);
                am.updateFeature(newFeature.edit().setCompanionName(oldFeature.getCompanionName())
                        .setState(
                                Feature.STATE_ENABLED));
            }
        }
    }

    /**
     * Set connected value
     * 
     * @param ctx A Context
     * @param acc The Accessory to be connected
     */
    public static void setConnected(Context ctx, Accessory acc, boolean connected) {
        Accessory.AccessoryEditor ae = acc.edit();
        ae.setConnected(connected);
        AccessoryManager.getInstance(ctx).updateAccessory(ae);
    }

    /**
     * Updates the user defined names of accessories whose names the user hasn't modified, using
     * the name string resources.
     * 
     * @param ctx A Context
     * @param resources A handle to the applications resources
     */
    public static void updateUnmodifiedUserdefinedNames(Context ctx, Resources resources) {
        // Errors reading the list are ignored, leaving names as they were.
        final AccessoryManager am = AccessoryManager.getInstance(ctx);
        try {
            final List<Accessory> unmodifiedUserDefNameAccessories =
                    am.getAccessoriesWithUnmodifiedUserDefNames();
            for (Accessory accy : unmodifiedUserDefNameAccessories) {
                // For example, "Smart Headset" becomes "name_smart_headset". toLowerCase uses the
                // default locale.
                final String resourceName = "name_" +
                        accy.getName().toLowerCase().replace(" ", "_");
                int resourceId = resources.getIdentifier(resourceName, "string",
                        "com.sonyericsson.extras.liveware");
                if (resourceId == 0) {
                    // Names without their own resource may be USB class names, which map to
                    // generic resources.
                    String usbIdentifierString = handleUSBClassNames(accy.getName());
                    if (usbIdentifierString != null) {
                        resourceId = resources.getIdentifier(usbIdentifierString, "string",
                                "com.sonyericsson.extras.liveware");
                    }
                }
                if (resourceId != 0) {
                    final String newName = resources.getString(resourceId);
                    // Writes only when the name actually changes.
                    if (!accy.getUserDefName().equals(newName)) {
                        am.updateAccessory(accy.edit().setUserDefinedNameBySystem(newName));
                    }
                }
            }
        } catch (AccessoryManager.AccessoryException e) {
        }
    }

    /**
     * Checks the sticky headset, battery and USB OTG broadcasts and passes them on to the
     * connection handlers.
     * 
     * @param ctx A Context
     */
    public static void checkAlreadyConnected(Context ctx) {
        // With a null receiver, registerReceiver registers nothing and only returns the current
        // sticky broadcast, or null if none has been sent. This lets accessories that were
        // connected before startup be handled.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        Intent i = ctx.registerReceiver(null, filter);
        if (i != null) {
            AudioConnectionHandler.getNewHandler().onStartup(ctx, i);
        }
        filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        i = ctx.registerReceiver(null, filter);
        if (i != null) {
            PowerConnectionHandler.getNewHandler().onStartup(ctx, i);
        }
        filter = new IntentFilter("com.sonyericsson.hardware.action.USB_OTG_DEVICE_CONNECTED");
        i = ctx.registerReceiver(null, filter);
        if (i != null) {
            SemcUsbConnectionHandler.getNewHandler().onStartup(ctx, i);
        }
    }

    /**
     * Maps USB class names to string resource names
     * 
     * @param className The name of the accessory or class:
     * @return The name of the strings.xml element, null if not a known class.
     */
    private static String handleUSBClassNames(String className) {
        // Exact, case-sensitive match on the full class name.
        if (className.equals("USBClass:Audio")) {
            return "name_usb_speakers";
        } else if (className.equals("USBClass:Mouse")) {
            return "name_usb_mouse";
        } else if (className.equals("USBClass:Keyboard")) {
            return "name_usb_keyboard";
        } else if (className.equals("USBClass:GameController")) {
            return "name_usb_gamepad";
        } else if (className.equals("USBClass:MassStorage")) {
            return "name_usb_disk";
        } else if (className.equals("USBClass:USBGeneric")) {
            return "name_usb_device";
        }
        return null;
    }
}
