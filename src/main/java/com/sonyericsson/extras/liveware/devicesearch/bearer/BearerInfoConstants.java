/*
 * Key names for the values that a BearerInfo of each bearer type carries, grouped by type. The
 * same strings repeat across groups, which works because each BearerInfo keeps its own maps.
 */
package com.sonyericsson.extras.liveware.devicesearch.bearer;

public interface BearerInfoConstants {

    /**
     * A key is passed to either the Parcelable or the Bitmap getter of BearerInfo; the caller's
     * choice of getter decides which map is searched.
     */
    public static interface DlnaDmr {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String MODEL = "model";
        public static final String CAPABILITY = "capability";
        public static final String THUMBNAIL = "thumbnail";
        public static final String THUMBNAIL_URI = "thumbnail_uri";
        public static final String PARCELABLE_KEY = "parcelable_key";
    }

    public static interface DlnaDms {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String MODEL = "model";
        public static final String THUMBNAIL = "thumbnail";
        public static final String THUMBNAIL_URI = "thumbnail_uri";
        public static final String PARCELABLE_KEY = "parcelable_key";
    }

    public static interface WifiDisplay {
        public static final String PARCELABLE_KEY = "parcelable_key";
    }

    public static interface Bluetooth {
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String DEVICE_CLASS = "device_class";
        public static final String MAJOR_DEVICE_CLASS = "major_device_class";
        public static final String PARCELABLE_KEY = "parcelable_key";
    }

    public static interface LiveWareManager {
        public static final String REMOVE_LIST = "remove_list";
        public static final String PARCELABLE_KEY = "parcelable_key";
    }
}
