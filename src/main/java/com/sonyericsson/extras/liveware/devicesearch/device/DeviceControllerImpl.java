/*
 * Turns a list of discovered bearer records (Bluetooth, Wi-Fi Display, DLNA renderer and server,
 * plus LIVEWARE_MANAGER entries) into DeviceInfo objects for a device list. createDeviceInfoList
 * first gathers the IDs that LIVEWARE_MANAGER entries ask to hide. It then builds one DeviceInfo
 * for each remaining supported bearer, deriving a name, a numeric type, an icon, a summary string
 * and a manufacturer code. Icons and category strings come from two caches that last as long as
 * the controller, so repeated searches reuse the same Bitmap and String objects until dispose
 * empties them. The name-matching helpers in DeviceControllerUtil decide the manufacturer and some
 * of the types.
 */
package com.sonyericsson.extras.liveware.devicesearch.device;

import android.bluetooth.BluetoothClass;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.devicesearch.bearer.BearerInfo;
import com.sonyericsson.extras.liveware.devicesearch.common.IconCreator;
import com.sonyericsson.extras.liveware.devicesearch.common.IconCreatorFactory;
import com.sonyericsson.extras.liveware.utils.Dbg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller for device type
 */
public class DeviceControllerImpl implements DeviceController {

    /**
     * Icon cache. A key is either a one-element list holding a device name (accessory icons,
     * bearer code 4 only) or a two-element list [type, bearer] (general icons). List equality
     * compares elements, so a fresh key list built with the same values finds the entry.
     * General-icon entries may map to null.
     */
    private Map<List<Object>, Bitmap> mDeviceIconMap; // Link device name or type/bearer pair to icon
    /**
     * Caches the result of Context.getString per resource id, so each category or default-name
     * string is resolved once per controller lifetime, until dispose.
     */
    private Map<Integer, String> mDeviceCategoryMap; // Link resource id to string pairs
    private IconCreator mIconCreator;
    private DeviceControllerUtil mDeviceControllerUtil;
    private Context mContext;

    private static final int PRIMARY_DEVICE_TYPE_SIZE = 3;
    private static final String PRIMARY_DEVICE_TYPE_DELIMITER = "-";
    private static final String LOG_PREFIX = "[DeviceControllerImpl]";

    /**
     * Constructor
     * @param context The application context.
     */
    DeviceControllerImpl(Context context) {
        // The context is needed here for the icon creator and name matcher, and later by
        // getDeviceCategory, so a null context is rejected at construction instead of failing
        // later.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        mDeviceIconMap = new HashMap<List<Object>, Bitmap>();
        mDeviceCategoryMap = new HashMap<Integer, String>();
        mIconCreator = IconCreatorFactory.createIconFactory(context);
        mDeviceControllerUtil = new DeviceControllerUtil(context);
        mContext = context;
    }

    /**
     * Recycles every cached icon. The same Bitmap objects were handed to DeviceInfo instances
     * built by createDeviceInfoList, so icons of earlier results must not be drawn after this.
     * Bearer thumbnails are never put in the cache and are left alone. Both caches are emptied, so
     * the controller refills them lazily if it is used again.
     */
    @Override
    public void dispose() {
        for (Bitmap bitmap:mDeviceIconMap.values()) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        mDeviceIconMap.clear();
        mDeviceCategoryMap.clear();
    }

    /**
     * Makes two passes over the same list, and the first must finish before the second because an
     * exclusion from a LIVEWARE_MANAGER entry also applies to bearers that appear before it in the
     * list. Output order follows input order. Bearers of other types and excluded bearers produce
     * no entry. Each DeviceInfo wraps exactly one bearer in its own new list.
     */
    @Override
    public List<DeviceInfo> createDeviceInfoList(List<BearerInfo> bearerList) {
        List<String> removeList = new ArrayList<String>();

        List<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
        // Collect the IDs that Liveware Manager asks to exclude from the device list
        for (BearerInfo bearer : bearerList) {
            switch (bearer.getType()) {
                case LIVEWARE_MANAGER:
                    // Each LIVEWARE_MANAGER bearer is expected to carry a Bundle with a
                    // "remove_list" string list. Those IDs are matched against the Bluetooth and
                    // DLNA "id" values and against Wi-Fi Display device addresses. Duplicates do
                    // no harm, since the list is only used with contains.
                    Bundle bundle = (Bundle) bearer.getParcelableValue("parcelable_key");
                    removeList.addAll(bundle.getStringArrayList("remove_list"));
                    break;
                default:
                    break;
            }
        }

        for (BearerInfo bearerInfo:bearerList) {
            // Thread.interrupted also clears the interrupt flag. On interruption the loop stops
            // and the devices built so far are returned, so a cancelled search yields a partial
            // list rather than an exception.
            if (Thread.interrupted()) {
                break;
            }
            switch (bearerInfo.getType()) {
                case BLUETOOTH:
                    Bundle bundleBt = (Bundle) bearerInfo.getParcelableValue("parcelable_key");
                    if (!removeList.contains(bundleBt.getString("id"))) {
                        String nameBt = bundleBt.getString("name");
                        // Name fallback: the bundle's name, else its id, else the default-name
                        // resource string, so the name is never null or empty. Example: name ""
                        // and id "AA:BB" gives "AA:BB". The same chain is repeated for each bearer
                        // type.
                        if (nameBt == null || nameBt.isEmpty()) {
                            nameBt = bundleBt.getString("id");
                            if (nameBt == null || nameBt.isEmpty()) {
                                nameBt = getDeviceCategory(R.string.smartconnect_strings_device_default_name_txt);
                            }
                        }
                        // Bundle.getInt returns 0 for a missing key. A value of 0 matches none of
                        // the classes tested in getBluetoothDeviceInfo, so such a device gets the
                        // generic Bluetooth entry.
                        int majorDeviceClass = bundleBt.getInt("major_device_class");
                        int deviceClass = bundleBt.getInt("device_class");
                        DeviceControllerImpl.DeviceInformations information = getBluetoothDeviceInfo(
                                majorDeviceClass, deviceClass, nameBt);

                        List<BearerInfo> bearerInfoWrapper = new ArrayList<BearerInfo>();
                        bearerInfoWrapper.add(bearerInfo);
                        // Bluetooth entries always get manufacturer 2 (other); only the type, icon
                        // and summary depend on the class values.
                        DeviceInfo deviceInfo = new DeviceInfoImpl(information.type, information.icon,
                                nameBt, information.summary, 2, bearerInfoWrapper);
                        deviceInfoList.add(deviceInfo);
                    }
                    break;
                case WIFI_DISPLAY:
                    WifiP2pDevice wfdDevice =
                        (WifiP2pDevice) bearerInfo.getParcelableValue("parcelable_key");
                    if (!removeList.contains(wfdDevice.deviceAddress)) {
                        String nameWfd = wfdDevice.deviceName;
                        if (nameWfd == null || nameWfd.isEmpty()) {
                            nameWfd = wfdDevice.deviceAddress;
                            // No device name or address, use the default name
                            if (nameWfd == null || nameWfd.isEmpty()) {
                                nameWfd = getDeviceCategory(R.string.smartconnect_strings_device_default_name_txt);
                            }
                        }
                        String summary = wfdDevice.deviceAddress;
                        // primaryDeviceType has the form [category]-[OUI]-[sub category], and null
                        // is treated as empty. Example: "7-<OUI>-1" splits into three parts,
                        // giving category "7" and sub category "1", which getWfdDeviceInfo maps to
                        // the TV entry. "" splits into one part, and any string that does not
                        // split into exactly three parts keeps the OTHER defaults.
                        String primaryDeviceType = (wfdDevice.primaryDeviceType != null) ? wfdDevice.primaryDeviceType : "";
                        String[] deviceType = primaryDeviceType.split(PRIMARY_DEVICE_TYPE_DELIMITER);
                        // Defaults used when the DeviceType's format is invalid
                        String category = WfdCategory.OTHER;
                        String subCategory = WfdSubCategory.OTHER;
                        if (deviceType.length == PRIMARY_DEVICE_TYPE_SIZE) {
                            category = deviceType[WfdCategory.CATEGORY];
                            subCategory = deviceType[WfdSubCategory.SUB_CATEGORY];
                        }

                        DeviceControllerImpl.DeviceInformations informations =
                                getWfdDeviceInfo(category, subCategory, nameWfd);

                        // Manufacturer becomes 1 when the name contains the resource string
                        // checked by isWfdSonyBravia. The type still comes from the category, so
                        // isBravia on the result is true only when the category was the TV one.
                        int manufacturer = 2;
                        if (mDeviceControllerUtil.isWfdSonyBravia(nameWfd)) {
                            manufacturer = 1;
                        }

                        List<BearerInfo> bearerInfoWrapper = new ArrayList<BearerInfo>();
                        bearerInfoWrapper.add(bearerInfo);
                        DeviceInfo deviceInfo = new DeviceInfoImpl(informations.type, informations.icon,
                                nameWfd, informations.summary, manufacturer, bearerInfoWrapper);
                        deviceInfoList.add(deviceInfo);
                    }
                    break;
                case DLNA_DMR:
                    Bundle bundleRenderer =
                        (Bundle) bearerInfo.getParcelableValue("parcelable_key");
                    if (!removeList.contains(bundleRenderer.getString("id"))) {
                        String nameRenderer = bundleRenderer.getString("name");
                        if (nameRenderer == null || nameRenderer.isEmpty()) {
                            nameRenderer = bundleRenderer.getString("id");
                            if (nameRenderer == null || nameRenderer.isEmpty()) {
                                nameRenderer = getDeviceCategory(R.string.smartconnect_strings_device_default_name_txt);
                            }
                        }
                        String summary = getDeviceCategory(R.string.smartconnect_strings_category_renderer_txt);
                        // A bearer thumbnail replaces the general icon. Thumbnails are not stored
                        // in the icon cache, so dispose does not recycle them.
                        Bitmap icon = null;
                        // Use the bearer's thumbnail if it has one, otherwise a general icon
                        if (bearerInfo.containsBitmapKey("thumbnail")) {
                            icon = bearerInfo.getBitmapValue("thumbnail");
                        } else {
                            icon = getDeviceIcon(10, 2, nameRenderer);
                        }
                        // Renderers default to type 10 and manufacturer 2. A name containing any
                        // entry of the name array checked by isSonyBravia switches both to 1,
                        // which makes isBravia true. The icon is picked before this check, using
                        // type 10.
                        int type = 10;
                        int manufacturer = 2;
                        if (mDeviceControllerUtil.isSonyBravia(nameRenderer)) {
                            type = 1;
                            manufacturer = 1;
                        }

                        List<BearerInfo> bearerInfoWrapper = new ArrayList<BearerInfo>();
                        bearerInfoWrapper.add(bearerInfo);
                        DeviceInfo deviceInfo = new DeviceInfoImpl(type, icon, nameRenderer, summary,
                                manufacturer, bearerInfoWrapper);
                        deviceInfoList.add(deviceInfo);
                    }
                    break;
                case DLNA_DMS:
                    Bundle bundleServer =
                        (Bundle) bearerInfo.getParcelableValue("parcelable_key");
                    if (!removeList.contains(bundleServer.getString("id"))) {
                        String name = bundleServer.getString("name");
                        if (name == null || name.isEmpty()) {
                            name = bundleServer.getString("id");
                            if (name == null || name.isEmpty()) {
                                name = getDeviceCategory(R.string.smartconnect_strings_device_default_name_txt);
                            }
                        }
                        String summary = getDeviceCategory(R.string.smartconnect_strings_category_server_txt);
                        Bitmap icon = null;
                        // Use the bearer's thumbnail if it has one, otherwise a general icon
                        if (bearerInfo.containsBitmapKey("thumbnail")) {
                            icon = bearerInfo.getBitmapValue("thumbnail");
                        } else {
                            icon = getDeviceIcon(10, 3, name);
                        }
                        // Servers default to type 10 and manufacturer 2. isSonyBdr is tested
                        // first, so a name containing both matched strings becomes type 20, not 2.
                        // These checks throw on a null name, and the fallback chain above ensures
                        // the name is never null.
                        int type = 10;
                        int manufacturer = 2;
                        if (mDeviceControllerUtil.isSonyBdr(name)) {
                            type = 20;
                            manufacturer = 1;
                        } else if (mDeviceControllerUtil.isSonyNasne(name)) {
                            type = 2;
                            manufacturer = 1;
                        }

                        List<BearerInfo> bearerInfoWrapper = new ArrayList<BearerInfo>();
                        bearerInfoWrapper.add(bearerInfo);
                        DeviceInfo deviceInfo = new DeviceInfoImpl(type, icon, name, summary,
                                manufacturer, bearerInfoWrapper);
                        deviceInfoList.add(deviceInfo);
                    }
                    break;
                default:
                    // Unsupported bearer types add nothing. This includes LIVEWARE_MANAGER
                    // entries, which were already handled in the first pass. They are only logged
                    // when debug logging is on.
                    if (Dbg.d()) {
                        Dbg.d("DeviceSearchPage" + LOG_PREFIX + "This route is unsupported type = "
                                + bearerInfo.getType());
                    }
                    break;
            }
        }

        return deviceInfoList;
    }

    /**
     * Maps Bluetooth class values to a type, icon and summary. The major class is checked first,
     * so a computer or phone major class wins regardless of deviceClass. Otherwise the full device
     * class picks headset (5), headphone (6), speaker (7), mouse (8) or keyboard (9), and anything
     * else gives type 10 with the generic Bluetooth summary. Every icon request uses bearer code
     * 4, so getDeviceIcon tries an accessory icon for the name first.
     */
    private DeviceInformations getBluetoothDeviceInfo(int majorDeviceClass, int deviceClass, String nameBt) {
        DeviceInformations information = null;
        switch (majorDeviceClass) {
            case BluetoothClass.Device.Major.COMPUTER:
                information = new DeviceInformations(3,
                        getDeviceIcon(3, 4, nameBt),
                        getDeviceCategory(R.string.smartconnect_strings_category_pc_txt));
                break;
            case BluetoothClass.Device.Major.PHONE:
                information = new DeviceInformations(18,
                        getDeviceIcon(18, 4, nameBt),
                        getDeviceCategory(R.string.smartconnect_strings_category_phone_txt));
                break;
            default:
                switch (deviceClass) {
                    case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                    case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                        information = new DeviceInformations(5,
                                getDeviceIcon(5, 4, nameBt),
                                getDeviceCategory(R.string.smartconnect_strings_category_headset_txt));
                        break;
                    case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                        information = new DeviceInformations(6,
                                getDeviceIcon(6, 4, nameBt),
                                getDeviceCategory(R.string.smartconnect_strings_category_headphone_txt));
                        break;
                    case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                    case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                        information = new DeviceInformations(7,
                                getDeviceIcon(7, 4, nameBt),
                                getDeviceCategory(R.string.smartconnect_strings_category_speaker_txt));
                        break;
                    case BluetoothClassHiddenConstants.Device.PERIPHERAL_POINTING:
                        information = new DeviceInformations(8,
                                getDeviceIcon(8, 4, nameBt),
                                getDeviceCategory(R.string.smartconnect_strings_category_mouse_txt));
                        break;
                    case BluetoothClassHiddenConstants.Device.PERIPHERAL_KEYBOARD:
                        information = new DeviceInformations(9,
                                getDeviceIcon(9, 4, nameBt),
                                getDeviceCategory(R.string.smartconnect_strings_category_keyboard_txt));
                        break;
                    default:
                        information = new DeviceInformations(10,
                                getDeviceIcon(10, 4, nameBt),
                                getDeviceCategory(R.string.smartconnect_strings_category_bluetooth_txt));
                        break;
                }
                break;
        }
        return information;
    }

    /**
     * Chooses the Wi-Fi Display entry from the parsed category strings, always with bearer code 5.
     * Only the TV branch looks at the sub category. Example: category "7" with a sub category
     * other than "1" falls through to type 10 with the miracast summary, as do the OTHER defaults
     * "255" and "".
     */
    private DeviceInformations getWfdDeviceInfo(String category, String subCategory, String nameWfd) {
        DeviceInformations informations = null;
        if (category.equals(WfdCategory.DISPLAY) && subCategory.equals(WfdSubCategory.TELEVISION)) {
            informations = new DeviceInformations(1,
                    getDeviceIcon(1, 5, nameWfd),
                    getDeviceCategory(R.string.smartconnect_strings_category_tv_txt));
        } else if (category.equals(WfdCategory.NAS)) {
            informations = new DeviceInformations(2,
                    getDeviceIcon(2, 5, nameWfd),
                    getDeviceCategory(R.string.smartconnect_strings_category_nas_txt));
        } else if (category.equals(WfdCategory.COMPUTER)) {
            informations = new DeviceInformations(3,
                    getDeviceIcon(3, 5, nameWfd),
                    getDeviceCategory(R.string.smartconnect_strings_category_pc_txt));
        } else if (category.equals(WfdCategory.CAMERA)) {
            informations = new DeviceInformations(4,
                    getDeviceIcon(4, 5, nameWfd),
                    getDeviceCategory(R.string.smartconnect_strings_category_camera_txt));
        } else if (category.equals(WfdCategory.TELEPHONE)) {
            informations = new DeviceInformations(18,
                    getDeviceIcon(18, 5, nameWfd),
                    getDeviceCategory(R.string.smartconnect_strings_category_phone_txt));
        } else {
            informations = new DeviceInformations(10,
                    getDeviceIcon(10, 5, nameWfd),
                    getDeviceCategory(R.string.smartconnect_strings_category_miracast_txt));
        }
        return informations;
    }

    /**
     * Returns a cached icon, creating it on first use. For bearer code 4 the device name is tried
     * first as the key. An accessory icon is cached only when it is non-null, and on a miss the
     * key list is cleared so it can be reused for the [type, bearer] lookup. The general icon is
     * cached even when the creator returns null, so it is not requested again for that pair.
     * Example: (6, 4, "X") with no accessory icon for "X" looks up key [6, 4], and a later call
     * with the same pair but another name returns the same Bitmap.
     */
    protected Bitmap getDeviceIcon(int type, int bearer, String deviceName) {
        Bitmap bitmap = null;
        List<Object> key = new ArrayList<Object>();
        // Bluetooth bearer: try a Sony accessory icon by device name first
        if (bearer == 4) {
            key.add(deviceName);
            if (mDeviceIconMap.containsKey(key)) {
                bitmap = mDeviceIconMap.get(key);
            } else {
                // Retrieve an accessory icon according to the device name.
                bitmap = mIconCreator.getSonyAccessoryIcon(deviceName);
                if (bitmap != null) {
                    mDeviceIconMap.put(key, bitmap);
                } else {
                    // No accessory icon found.
                    key.clear(); // Clear local "key" value
                } // Does not add bitmap to mDeviceIconMap in this case.
            }
        }

        if (bitmap == null) {
            key.add(type);
            key.add(bearer);
            if (!mDeviceIconMap.containsKey(key)) {
                bitmap = mIconCreator.getGeneralDeviceIcon(type, bearer);
                mDeviceIconMap.put(key, bitmap);
            }
            // Reading back from the map gives the new-entry path and the already-cached path the
            // same stored object.
            bitmap = mDeviceIconMap.get(key);
        }

        return bitmap;
    }

    /**
     * Resolves a string resource through mContext and caches it. getString throws for an unknown
     * id rather than returning null.
     */
    private String getDeviceCategory(int id) {
        if (!mDeviceCategoryMap.containsKey(id)) {
            mDeviceCategoryMap.put(id, mContext.getString(id));
        }
        return mDeviceCategoryMap.get(id);
    }

    /**
     * Class for get BluetoothDevice information that is hidden in BluetoothDevice
     */
    static class BluetoothClassHiddenConstants {
        /**
         * Class for retrieving The hidden part from BluetoothDevice
         */
        public static class Device {
            /**
             * Defines all keyboard device type.
             */
            public static final int PERIPHERAL_KEYBOARD = 0x540;
            /**
             * Defines all pointing device types.
             */
            public static final int PERIPHERAL_POINTING = 0x580;
        }
    }

    /**
     * Class for DeviceController internal usage
     * Use to pack multiple icon/summary pairs
     */
    private static class DeviceInformations {
        /**
         * Carries the three values that getBluetoothDeviceInfo and getWfdDeviceInfo compute
         * together. The caller adds the name, manufacturer and bearer list when it builds the
         * DeviceInfo.
         */
        public final int type;
        public final Bitmap icon;
        public final String summary;
        public DeviceInformations(int type, Bitmap icon, String summary) {
            this.type = type;
            this.icon = icon;
            this.summary = summary;
        }
    }

    /**
     * Constants for WI-FI DISPLAY
     */
    public interface WfdCategory {

        /**
         * Primary category index
         * [category]-[OUI]-[sub category]
         */
        int CATEGORY = 0;
        /**
         * Display Category.
         * WFA specific value for "Primary Device Type"
         */
        String DISPLAY = "7";
        /**
         * NAS Category.
         * WFA specific value for "Primary Device Type"
         */
        String NAS = "5";
        /**
         * Computer Category.
         * WFA specific value for "Primary Device Type"
         */
        String COMPUTER = "1";
        /**
         * Camera Category.
         * WFA specific value for "Primary Device Type"
         */
        String CAMERA = "4";
        /**
         * Telephone Category.
         * WFA specific value for "Primary Device Type"
         */
        String TELEPHONE = "10";

        /**
         * Primary Category value if other specific category does not match.
         */
        String OTHER = "255";
    }

    /**
     * Constants for WI-FI DISPLAY sub category
     */
    public interface WfdSubCategory {

        /**
         * Primary sub category Index
         * [category]-[OUI]-[sub category]
         */
        int SUB_CATEGORY = 2;

        /**
         * Television Sub Category
         * WFA specific value for Sub category of "Primary Device Type"/
         */
        String TELEVISION = "1";

        /**
         * Sub category value if other specific sub category does not match.
         */
        String OTHER = "";
    }
}
