package com.sonyericsson.extras.liveware.utils;

import android.app.Dialog;

/**
 * The hook that a screen hands each dialog it creates to, with the dialog's id. The app itself
 * has nothing to do with them.
 */
public class TestDialogManager {

    public void manage(int id, Dialog dialog) {
        if (Dbg.v()) {
            Dbg.v("Dialog " + id + ": " + dialog);
        }
    }
}
