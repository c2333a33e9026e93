package com.sonyericsson.extras.liveware.devicesearch.dialogs;

import android.app.DialogFragment;
import android.app.FragmentManager;

/**
 * Easy closing of DialogFragments
 *
 */
public class DialogUtil {

    /**
     * Dismiss a dialog
     *
     * @param fm the FragmentManager to be used to find the DialogFragment
     * @param tag the tag of the DialogFragment to be dismissed
     */
    public static void dismissDialog(FragmentManager fm, String tag) {
        if (fm == null || tag == null) {
            throw new IllegalArgumentException("fm/tag is null");
        }

        // Assumes any fragment under this tag is a DialogFragment; another type throws
        // ClassCastException. If no fragment has the tag, nothing happens.
        DialogFragment df = (DialogFragment) fm
                .findFragmentByTag(tag);
        if (null != df) {
            df.dismiss();
        }
    }
}
