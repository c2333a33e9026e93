/*
 * Shows a dialog with an inflated connecting layout and a cancel button, and tells a Listener when
 * the user gives up. Both the cancel button and a cancel of the dialog itself, such as back, call
 * notifyCanceled. newInstance rejects a null listener, so both of these calls can rely on it.
 */
package com.sonyericsson.extras.liveware.devicesearch.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.utils.Dbg;
import com.sonyericsson.extras.liveware.utils.UIUtils;

/**
 * Progress dialog that informs the user that we are trying to connect
 *
 */
public class ConnectingDialog extends DialogFragment {

    private static final String LOG_PREFIX = "[ConnectingDialog]";

    /**
     * Listener.
     */
    public interface Listener {
        /**
         * the dialog was canceled.
         */
        void notifyCanceled();
    }

    // DialogFragment tag
    public static final String FRAGMENT_TAG = "connecting_dialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "onCreateDialog");
        }

        // Inflated with a null parent because the AlertDialog hosts the view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.search_page_connecting,
                null);
        UIUtils.applyDirectionality(view);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Dbg.d()) {
                            Dbg.d("DeviceSearchPage" +
                                    LOG_PREFIX + "onClick NegativeButton");
                        }
                        // Notify the activity that we have canceled!
                        mListener.notifyCanceled();
                    }
                })
                .create();
        // Touches outside are ignored, so the user can end the dialog only with the cancel button
        // or a back cancel, and both reach the listener.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" +
                    LOG_PREFIX + "onCancel");
        }
        // A back press cancels the dialog and lands here. The negative button dismisses the dialog
        // without cancelling it, so each user exit reaches the listener through one path only.
        super.onCancel(dialog);
        mListener.notifyCanceled();
    }

    private Listener mListener;

    /**
     * Get new instance.
     *
     * @param listener Listener to be notified
     * @return new instance of ConnectingDialog
     */
    public static ConnectingDialog newInstance(Listener listener) {
        // Checked here because the private constructor stores the listener as given and both
        // cancel paths call it without checks.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        return new ConnectingDialog(listener);
    }

    /**
     * Constructor
     */
    private ConnectingDialog(Listener listener) {
        mListener = listener;
    }
}
