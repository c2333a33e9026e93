package com.sonyericsson.extras.liveware.devicesearch.device;

import android.content.Context;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.utils.Dbg;

/**
 * Utility for retrieving device type
 */
class DeviceControllerUtil {

    /**
     * All match strings are read from resources once, at construction.
     */
    private final String mWfdSonyBravia;
    private final String[] mSonyBraviaNames;
    private final String mSonyBdr;
    private final String mSonyNasne;
    private static final String LOG_PREFIX = "[DeviceControllerUtil]";

    /**
     * Constructor
     * @param context The application context.
     */
    DeviceControllerUtil(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        mWfdSonyBravia = context.getResources().getString(R.string.sony_wfd_bravia);
        mSonyBraviaNames = context.getResources().getStringArray(R.array.sony_bravia_names);
        mSonyBdr = context.getString(R.string.sony_bluray);
        mSonyNasne = context.getString(R.string.sony_nasne_name);
    }

    /**
     * Method to check if it is Sony Bravia device name via WFD
     *
     * @param friendlyName Name to check
     * @return true if this is a Sony Bravia TV
     */
    boolean isWfdSonyBravia(final String friendlyName) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "isWfdSonyBravia");
        }

        // A null name throws. DeviceControllerImpl always passes a name that has already fallen
        // back to a non-null default.
        if (friendlyName == null) {
            throw new IllegalArgumentException("name is null");
        }

        // This is a case-sensitive substring test, so the resource text may appear anywhere in the
        // name.
        return friendlyName.contains(mWfdSonyBravia);
    }

    /**
     * Method to check if it is Sony Bravia device name
     *
     * @param friendlyName Name to check
     * @return true if this is a Sony Bravia TV
     */
    boolean isSonyBravia(final String friendlyName) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "isSonyBravia");
        }

        if (friendlyName == null) {
            throw new IllegalArgumentException("name is null");
        }

        // The name matches if it contains any entry of the array. An empty array never matches.
        for (String confirmName : mSonyBraviaNames) {
            if (friendlyName.contains(confirmName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method to check if it is Sony Blu-ray recorder device name
     *
     * @param friendlyName Name to check
     * @return true if this is a Sony Blu-ray recorder
     */
    boolean isSonyBdr(final String friendlyName) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "isSonyBdr");
        }

        if (friendlyName == null) {
            throw new IllegalArgumentException("name is null");
        }

        // This is a substring test, like the other checks. Callers check it before isSonyNasne.
        return friendlyName.contains(mSonyBdr);
    }

    /**
     * Method to check if it is nasne device name
     *
     * @param friendlyName Name to check
     * @return true if this is a nasne device
     */
    boolean isSonyNasne(final String friendlyName) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "isSonyNasne");
        }

        if (friendlyName == null) {
            throw new IllegalArgumentException("name is null");
        }

        return friendlyName.contains(mSonyNasne);
    }
}
