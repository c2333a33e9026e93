package com.sonyericsson.extras.liveware.accessory;

import com.sonyericsson.extras.liveware.utils.Dbg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Represents an accessory and its current state. Setters are package private, which means the
 * state can only be changed from within the package. Returned collections are not defensively
 * copied.
 */
public class Accessory {
    public static final int BEARER_NOT_DEFINED = 0;
    public static final int BEARER_BT = 1;
    public static final int BEARER_USB = 2;
    public static final int BEARER_AUDIO = 3;
    public static final int BEARER_POWER = 4;
    public static final int BEARER_HDMI = 5;
    public static final int BEARER_NFC = 6;

    public static final int TYPE_NOT_DEFINED = 0;
    public static final int TYPE_GENERIC_DEVICE = 1;
    public static final int TYPE_AUDIO_DEVICE = 2;
    public static final int TYPE_CHARGER_DEVICE = 3;
    public static final int TYPE_INPUT_DEVICE = 4;
    public static final int TYPE_DOCK_DEVICE = 5;
    public static final int TYPE_AAS_DEVICE = 6;
    public static final int TYPE_HEADSET_DEVICE = 7;
    public static final int TYPE_NFC_LAUNCH_TAG = 8;
    public static final int TYPE_NFC_KEY_TAG = 9;

    public static final int EDUCATION_LEVEL_NONE = 0;
    public static final int EDUCATION_LEVEL_SETTINGS = 1;

    private int mId;
    private int mBearerType;
    private int mType;
    private int mEducationLevel;
    private boolean mConnected;
    private boolean mRemovable;
    private String mName;
    private String mUserDefinedName;
    private String mIconUri;
    private UsbData mUsbData;
    private BtData mBtData;
    private NfcData mNfcData;

    private boolean mNotifyExternal;

    private List<Feature> mFeatures;
    private ReentrantLock mEditLock;
    private boolean mIsRemoved;
    private boolean mIsUserDefNameChanged;

    /**
     * Constructor for accessory. Only accessible within the package.
     */
    Accessory() {
        // The feature list starts empty and is never null, so lookups and removals can iterate it
        // without a check. The extra-data fields stay null until an add method sets them.
        mFeatures = new ArrayList<Feature>();
        mUsbData = null;
        mBtData = null;
        mNfcData = null;
        // Each accessory owns one lock. Every AccessoryEditor made by edit() takes it, so only one
        // editor per accessory can be open at a time.
        mEditLock = new ReentrantLock();
    }

    /**
     * Constructor for accessory.
     */
    Accessory(int id, String name, String userDefName, String iconURL, int bearerType, int type,
            boolean connected, boolean removable, boolean notifyExternal) {
        this();
        mId = id;
        mName = name;
        mUserDefinedName = userDefName;
        mIconUri = iconURL;
        mBearerType = bearerType;
        mType = type;
        mConnected = connected;
        mRemovable = removable;
        // Education level is not a constructor argument, so a new accessory always starts at
        // EDUCATION_LEVEL_NONE.
        mEducationLevel = EDUCATION_LEVEL_NONE;
        mNotifyExternal = notifyExternal;
    }

    /**
     * Adds a list of features to the accessory.
     *
     * @param features the features to add
     */
    void addFeatures(List<Feature> features) {
        // A null list is ignored. Entries are appended as they are, so the same feature can end up
        // in the list twice.
        if (features != null) {
            mFeatures.addAll(features);
        }
    }

    /**
     * Removes a list of features from the accessory. Only the id of the passed features are
     * considered, other values are ignored.
     */
    void removeFeatures(List<Feature> features) {
        // Features are matched by id only, and each requested id removes at most one entry. An id
        // that is not present is skipped silently. A null list throws NullPointerException.
        for (Feature toRemove : features) {
            for (int i = 0; i < mFeatures.size(); i++) {
                Feature feature = mFeatures.get(i);
                if (feature.getId() == toRemove.getId()) {
                    // Stop after the first match. Removing shifts later elements down, and the
                    // loop must remove exactly one feature per requested id.
                    mFeatures.remove(i);
                    break;
                }
            }
        }
    }

    void addUsbData(UsbData usbData) {
        mUsbData = usbData;
    }

    void addBtData(BtData btData) {
        mBtData = btData;
    }

    void addNfcData(NfcData nfcData) {
        mNfcData = nfcData;
    }

    void setId(int id) {
        mId = id;
    }

    void setName(String name) {
        mName = name;
    }

    void setUserDefinedName(String userDefinedName) {
        mUserDefinedName = userDefinedName;
    }

    void setIcon(String iconUri) {
        mIconUri = iconUri;
    }

    void setType(int type) {
        mType = type;
    }

    void setBearer(int bearerType) {
        mBearerType = bearerType;
    }

    void setConnected(boolean connected) {
        mConnected = connected;
    }

    void setRemovable(boolean removable) {
        mRemovable = removable;
    }

    void setEducationLevel(int educationLevel) {
        mEducationLevel = educationLevel;
    }

    void setUserDefinedNameChanged(boolean isUserDefNameChanged) {
        mIsUserDefNameChanged = isUserDefNameChanged;
    }

    void setNotifyExternal(boolean notifyExternal) {
        mNotifyExternal = notifyExternal;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getUserDefName() {
        return mUserDefinedName;
    }

    public String getIconUri() {
        return mIconUri;
    }

    public int getType() {
        return mType;
    }

    public int getBearerType() {
        return mBearerType;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isRemovable() {
        return mRemovable;
    }

    /**
     * Returns the live list, so callers see later changes and can change the features without
     * going through an editor.
     */
    public List<Feature> getFeatureList() {
        return mFeatures;
    }

    public UsbData getUsbData() {
        return mUsbData;
    }

    public BtData getBtData() {
        return mBtData;
    }

    public NfcData getNfcData() {
        return mNfcData;
    }

    public int getEducationLevel() {
        return mEducationLevel;
    }

    /**
     * Check if this accessory has the specified feature.
     *
     * @param featureType the feature type
     *
     * @return true if the accessory has the specified feature
     */
    public boolean hasFeature(int featureType) {
        return getFeature(featureType) != null;
    }

    /**
     * Check if the specified feature is enabled
     *
     * @param featureType the feature type
     *
     * @return true if enabled
     */
    public boolean isFeatureEnabled(int featureType) {
        Feature feature = getFeature(featureType);
        // Any state other than STATE_DISABLED counts as enabled, including STATE_SETUP.
        return feature != null && feature.getState() != Feature.STATE_DISABLED;
    }

    /**
     * Retrieves the specified feature
     *
     * @param type the feature type
     * @return the feature or null if not found
     */
    public Feature getFeature(int type) {
        List<Feature> features = getFeatureList();
        // Returns the first feature of that type. If several features share a type, the later ones
        // are never returned here.
        for (Feature feature : features) {
            if (feature.getType() == type) {
                return feature;
            }
        }
        return null;
    }

    /**
     * Called when this accessory is removed
     *
     * @param isRemoved the removed status
     */
    void setRemoved(boolean isRemoved) {
        mIsRemoved = isRemoved;
    }

    /**
     * Checks the removed status of this accessory
     *
     * @return true if this accessory has been removed
     */
    public boolean isRemoved() {
        return mIsRemoved;
    }

    /**
     * Checks if the user defined name has been changed by the user.
     *
     * @return true if it has changed
     */
    public boolean isUserDefNameChanged() {
        return mIsUserDefNameChanged;
    }

    /**
     * Returns if external parties should be notified that the state of this accessory has
     * changed.
     *
     * @return true if notifications should be sent
     */
    public boolean getNotifyExternal() {
        return mNotifyExternal;
    }

    /**
     * The editor's constructor blocks until it gets this accessory's lock. The lock stays held by
     * the calling thread until the editor is written back or aborted.
     */
    public AccessoryEditor edit() {
        return new AccessoryEditor(this);
    }

    /**
     * Collects pending changes and applies them to the accessory only in writeBack. Each getter
     * returns the pending value if one was set, otherwise the accessory's current value.
     */
    public static class AccessoryEditor extends Editor {
        private boolean mUserDefinedNameChanged;
        private boolean mRemovedBdAddr;
        private Boolean mEditedConnected = null;
        private BtData mEditedBdAddr = null;
        private String mEditedUserDefinedName;
        private Integer mEditedEducationLevel;
        private Accessory mAccessory;
        private List<Feature> mAddedFeatures;
        private List<Feature> mRemovedFeatures;

        AccessoryEditor(Accessory accessory) {
            super(accessory.mEditLock);
            mUserDefinedNameChanged = false;
            mRemovedBdAddr = false;
            mAccessory = accessory;
            mAddedFeatures = new ArrayList<Feature>();
            mRemovedFeatures = new ArrayList<Feature>();
        }

        /**
         * Adds a feature to the accessory
         *
         * @param feature The feature to add. Must have the type of the feature and preferably
         *            name of package and class for the feature class.
         */
        public AccessoryEditor addFeature(Feature feature) {
            mAddedFeatures.add(feature);
            return this;
        }

        /**
         * Removes a feature from the accessory
         *
         * @param feature the feature to remove. Only the id is used to identify the
         *            feature.
         */
        public AccessoryEditor removeFeature(Feature feature) {
            // Fails at edit time if no feature with this id is on the accessory. Only the
            // accessory's current list is checked, so a feature queued with addFeature in the same
            // editor cannot be removed through it.
            boolean found = false;
            for (Feature accFeature : mAccessory.getFeatureList()) {
                if (accFeature.getId() == feature.getId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new IllegalArgumentException("Feature " + feature
                        + " not in accessory");
            }
            mRemovedFeatures.add(feature);
            return this;
        }

        public AccessoryEditor removeBdAddr() {
            mRemovedBdAddr = true;
            return this;
        }

        public AccessoryEditor setBdAddr(BtData btData) {
            if (btData == null)
                throw new IllegalArgumentException("Setting null btData");
            mEditedBdAddr = btData;
            return this;
        }

        public AccessoryEditor setConnected(boolean connected) {
            mEditedConnected = connected;
            return this;
        }

        public AccessoryEditor setUserDefinedName(String userDefinedName) {
            mEditedUserDefinedName = userDefinedName;
            // Marks the name as changed by the user. setUserDefinedNameBySystem clears this flag,
            // and whichever of the two is called last decides what writeBack stores.
            mUserDefinedNameChanged = true;
            return this;
        }

        public AccessoryEditor setUserDefinedNameBySystem(String userDefinedName) {
            mEditedUserDefinedName = userDefinedName;
            mUserDefinedNameChanged = false;
            return this;
        }

        /**
         * Checks if the user defined name has been changed by the user.
         *
         * @return true if the user defined name has been changed
         */
        public boolean isUserDefNameChanged() {
            return mUserDefinedNameChanged;
        }

        public AccessoryEditor setEducationLevel(int educationLevel) {
            mEditedEducationLevel = educationLevel;
            return this;
        }

        String getUserDefName() {
            // Null means "not edited", so the name cannot be cleared to null through the editor.
            return mEditedUserDefinedName != null ? mEditedUserDefinedName : mAccessory
                    .getUserDefName();
        }

        List<Feature> getAddedFeatures() {
            return mAddedFeatures;
        }

        void setIdOnAddedFeatures(List<Integer> featureIds) {
            // Ids are assigned by position, so featureIds must follow the order in which features
            // were added. On a size mismatch no id is set and only an error is logged.
            if (featureIds != null && mAddedFeatures != null
                    && featureIds.size() == mAddedFeatures.size()) {
                for (int i = 0; i < featureIds.size(); i++) {
                    Feature feature = mAddedFeatures.get(i);
                    feature.setId(featureIds.get(i));
                }
            } else {
                Dbg.e("setIdOnAddedFeatures failed!");
            }
        }

        boolean isConnected() {
            // Null means "not edited", so the accessory's current value is used.
            return mEditedConnected != null ? mEditedConnected : mAccessory.isConnected();
        }

        int getEducationLevel() {
            return mEditedEducationLevel != null ? mEditedEducationLevel : mAccessory
                    .getEducationLevel();
        }

        int getId() {
            return mAccessory.getId();
        }

        @Override
        void writeBack() {
            mAccessory.setEducationLevel(getEducationLevel());
            mAccessory.setConnected(isConnected());
            mAccessory.setUserDefinedName(getUserDefName());
            // Added features are appended before removals run, so removal by id also scans the
            // newly added entries.
            mAccessory.addFeatures(mAddedFeatures);
            mAccessory.removeFeatures(mRemovedFeatures);
            // This flag is always overwritten. An edit that never set the name writes false, which
            // clears an earlier user change.
            mAccessory.setUserDefinedNameChanged(isUserDefNameChanged());
            if (mRemovedBdAddr) {
                mAccessory.addBtData(null);
            }
        }

        List<Feature> getRemovedFeatures() {
            return mRemovedFeatures;
        }

        boolean getRemovedBdAddr() {
            return mRemovedBdAddr;
        }

        BtData getEditedBdAddr() {
            return mEditedBdAddr;
        }
    }
}
