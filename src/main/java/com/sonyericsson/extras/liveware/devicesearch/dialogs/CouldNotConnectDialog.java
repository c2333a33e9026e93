package com.sonyericsson.extras.liveware.devicesearch.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.sonyericsson.extras.liveware.R;

/**
 * Dialog to inform that we could not even setup connection
 *
 */
public class CouldNotConnectDialog extends DialogFragment {

    // DialogFragment tag
    public static final String FRAGMENT_TAG = "could_not_connect_dialog";

    /**
     * Inform the owner that this dialog has been destroyed
     */
    public interface Listener {
        /**
         * the dialog has been destroyed
         */
        void notifyDestroyed();
    }

    private Listener mListener;
    private String mMessage;

    /**
     * Get new instance
     *
     * @param listener listener Listener to inform about the dialog destruction
     * @param message message to be displayed to the user
     * @return new instance of CouldNotConnectDialog
     */
    public static CouldNotConnectDialog newInstance(Listener listener, String message) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        // Null is rejected so that setMessage always receives text to show.
        if (message == null) {
            throw new IllegalArgumentException("message is null");
        }
        return new CouldNotConnectDialog(listener, message);
    }

    /**
     * Constructor
     */
    private CouldNotConnectDialog(Listener listener, String message) {
        mListener = listener;
        mMessage = message;
    }

    /*
     * (non-Javadoc)
     * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.smartconnect_strings_dialog_not_conncect_title_txt)
                    .setMessage(mMessage)
                    .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Fires on every destruction, whether from OK, the back key or the host being torn down,
        // so the owner is told once per instance.
        mListener.notifyDestroyed();
    }
}
