/*
 * Models one feature of an accessory: its type, state, app-selection level, launch component and
 * companion app, plus its own id and the id of the owning accessory. Package-private setters and
 * the public setState change fields directly. edit() instead returns a FeatureEditor, which takes
 * the feature's lock when it is built and holds it until the Editor base commits or aborts. The
 * editor buffers changes in nullable fields, and its getters fall back to the feature's current
 * values. writeBack then copies that merged snapshot onto the feature. Every editor setter also
 * marks the feature as modified by the user.
 */
package com.sonyericsson.extras.liveware.accessory;

import android.content.ComponentName;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Represents a feature
 */
public class Feature {

    public static final int FEATURE_APPLAUNCH = 1;
    public static final int FEATURE_LIVEKEY = 2;
    public static final int FEATURE_APPTAGS = 3;
    public static final int FEATURE_SMARTLAUNCH = 4;
    public static final int APPSELECTION_NEVER = 0;
    public static final int APPSELECTION_OPTIONAL = 1;
    public static final int APPSELECTION_MANDATORY = 2;
    /**
     * Only STATE_DISABLED counts as off in Accessory.isFeatureEnabled, so both STATE_ENABLED and
     * STATE_SETUP read as enabled there.
     */
    public static final int STATE_DISABLED = 0;
    public static final int STATE_ENABLED = 1;
    public static final int STATE_SETUP = 2;

    private int mId;
    private int mType;
    private int mState;
    private boolean mModifiedByUser;
    private int mAppSelection;
    private int mAccessoryId;
    private String mPackageName;
    private String mClassName;
    private String mIntent;
    private String mCompanionName;
    private String mCompanionPkg;
    private ReentrantLock mEditLock;

    /**
     * Creates a feature
     */
    public Feature() {
        // Each feature owns its own lock, so editors of different features do not block each
        // other. It is created here so that both constructors share it.
        mEditLock = new ReentrantLock();
    }

    /**
     * Creates a feature
     *
     * @param type the feature type
     * @param packageName the package name
     * @param className the class name
     * @param intent the intent to launch the feature
     * @param appSelection whether the feature is optional, mandatory or never
     * @param companionPkg the package of the companion app
     */
    public Feature(int type, String packageName, String className, String intent, int appSelection,
            String companionPkg) {
        this();

        mType = type;
        mPackageName = packageName;
        mClassName = className;
        mIntent = intent;
        mCompanionPkg = companionPkg;
        // A new feature starts with id 0. AccessoryEditor.setIdOnAddedFeatures later assigns ids
        // by position, in the order the features were added.
        mId = 0;
        mAccessoryId = 0; // set separately
        mModifiedByUser = false;
        mAppSelection = appSelection;
        // A feature built this way starts in STATE_SETUP, which Accessory.isFeatureEnabled treats
        // as enabled.
        mState = STATE_SETUP;
    }

    void setId(int id) {
        mId = id;
    }

    void setAccessoryId(int accessoryId) {
        mAccessoryId = accessoryId;
    }

    public void setState(int state) {
        mState = state;
    }

    void setModifiedByUser(boolean modifiedByUser) {
        mModifiedByUser = modifiedByUser;
    }

    void setType(int type) {
        mType = type;
    }

    void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    void setClassName(String className) {
        mClassName = className;
    }

    void setIntent(String intent) {
        mIntent = intent;
    }

    void setCompanionName(String companionName) {
        mCompanionName = companionName;
    }

    void setCompanionPkg(String companionPkg) {
        mCompanionPkg = companionPkg;
    }

    void setAppSelection(int appSelection) {
        mAppSelection = appSelection;
    }

    public int getId() {
        return mId;
    }

    public int getAccessoryId() {
        return mAccessoryId;
    }

    public int getType() {
        return mType;
    }

    public ComponentName getComponentName() {
        // Returns a component only when both names are set. For example, a null class name yields
        // null even if the package name is set.
        return (mPackageName == null || mClassName == null) ? null : new ComponentName(
                mPackageName, mClassName);
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getClassName() {
        return mClassName;
    }

    public String getIntent() {
        return mIntent;
    }

    public String getCompanionName() {
        return mCompanionName;
    }

    public String getCompanionPkg() {
        return mCompanionPkg;
    }

    public int getAppSelection() {
        return mAppSelection;
    }

    public int getState() {
        return mState;
    }

    public boolean isModifiedByUser() {
        return mModifiedByUser;
    }

    /**
     * Creates an editor to modify this feature
     *
     * @return the editor
     */
    public FeatureEditor edit() {
        // The editor locks this feature as it is created, so this call blocks while another thread
        // holds an editor for it. The editor must be committed or aborted through its Editor base
        // to release the lock.
        return new FeatureEditor(this);
    }

    public static class FeatureEditor extends Editor {
        /**
         * For these nullable fields, null means the value was not edited and the feature's current
         * value applies.
         */
        private Integer mEditedState;
        private Boolean mEditedModifiedByUser;
        /**
         * A separate flag is needed because a component may be set to null on purpose. It lets
         * null package and class names override the stored ones.
         */
        private boolean mEditedComponentName;
        private String mEditedPackageName;
        private String mEditedClassName;
        private Integer mEditedAppSelection;
        private String mEditedCompanionName;
        private String mEditedCompanionPkg;
        Feature mFeature;

        FeatureEditor(Feature feature) {
            // Takes the feature's lock before any other setup, blocking until no other thread
            // holds it.
            super(feature.mEditLock);
            mEditedComponentName = false;
            mEditedAppSelection = null;
            mFeature = feature;
        }

        public FeatureEditor setState(int state) {
            mEditedState = state;
            // Any editor setter, this one included, marks the feature as modified by the user.
            mEditedModifiedByUser = true;
            return this;
        }

        /**
         * Sets the component name to use for this feature
         *
         * @param compName the component name
         */
        public FeatureEditor setComponentName(ComponentName compName) {
            // A null component clears both names. In either case the flag below makes these names
            // win in writeBack.
            if (compName != null) {
                mEditedPackageName = compName.getPackageName();
                mEditedClassName = compName.getClassName();
            } else {
                mEditedPackageName = null;
                mEditedClassName = null;
            }
            mEditedComponentName = true;
            mEditedModifiedByUser = true;
            return this;
        }

        public FeatureEditor setCompanionName(String companionName) {
            mEditedCompanionName = companionName;
            mEditedModifiedByUser = true;
            return this;
        }

        public FeatureEditor setCompanionPkg(String companionPkg) {
            mEditedCompanionPkg = companionPkg;
            mEditedModifiedByUser = true;
            return this;
        }

        /**
         * Sets the app selection level of the feature.
         *
         * @param appSelection the appselection value
         */
        public FeatureEditor setAppSelection(int appSelection) {
            mEditedAppSelection = appSelection;
            mEditedModifiedByUser = true;
            return this;
        }

        int getState() {
            return mEditedState != null ? mEditedState : mFeature.getState();
        }

        String getCompanionName() {
            // Null means unedited here, so passing null to setCompanionName or setCompanionPkg
            // keeps the stored value instead of clearing it.
            return mEditedCompanionName != null ? mEditedCompanionName : mFeature
                    .getCompanionName();
        }

        String getCompanionPkg() {
            return mEditedCompanionPkg != null ? mEditedCompanionPkg : mFeature.getCompanionPkg();
        }

        String getPackageName() {
            // Unlike the companion getters, this checks the flag, so an edited null replaces the
            // stored package name.
            return mEditedComponentName ? mEditedPackageName : mFeature.getPackageName();
        }

        String getClassName() {
            return mEditedComponentName ? mEditedClassName : mFeature.getClassName();
        }

        int getAppSelection() {
            return mEditedAppSelection == null ? mFeature.getAppSelection() : mEditedAppSelection;
        }

        boolean isModifiedByUser() {
            // Keeps the feature's value only if no setter was called. Every setter sets it to true
            // and none sets it back to false.
            return mEditedModifiedByUser != null ? mEditedModifiedByUser : mFeature
                    .isModifiedByUser();
        }

        int getId() {
            return mFeature.getId();
        }

        @Override
        void writeBack() {
            // Rewrites every merged value, so unedited fields are set again to their current
            // values. Id, type, intent and accessory id are not written. Editor.doWriteBack calls
            // this before releasing the lock.
            mFeature.setAppSelection(getAppSelection());
            mFeature.setClassName(getClassName());
            mFeature.setCompanionName(getCompanionName());
            mFeature.setCompanionPkg(getCompanionPkg());
            mFeature.setPackageName(getPackageName());
            mFeature.setState(getState());
            mFeature.setModifiedByUser(isModifiedByUser());
        }
    }
}
