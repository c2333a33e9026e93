/*
 * Shows a confirm dialog whose title and message come from its arguments. OK runs the listener
 * given at creation, and Cancel only closes the dialog. The dismiss callback runs after the
 * framework's own handling, whether the dialog closed by OK, Cancel, back or an outside touch.
 */
package com.sonyericsson.extras.liveware.devicesearch.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sonyericsson.extras.liveware.R;

/**
 * Asks whether to set up a found device. OK runs the given listener; the dismiss listener hears
 * every dismissal.
 */
public class DeviceSetupDialog extends DialogFragment {

    /**
     * Told each time the dialog goes away.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    private DialogInterface.OnClickListener mListener;

    private OnDismissListener mOnDismissListener;

    public static DeviceSetupDialog newInstance(DialogInterface.OnClickListener listener,
            String title, String message) {
        DeviceSetupDialog dialog = new DeviceSetupDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);
        // The click listener lives only in this field, not in the arguments, so an instance the
        // framework recreates from its arguments has no listener and its OK button only closes the
        // dialog.
        dialog.mListener = listener;
        return dialog;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(R.string.ok, mListener)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }
}
