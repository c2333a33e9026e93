package com.sonyericsson.extras.liveware.ui;

import android.app.ListActivity;
import android.os.Bundle;

import com.sonyericsson.extras.liveware.utils.UIUtils;

/**
 * The app's list screens: a ListActivity in the app's theme.
 */
public class BaseListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UIUtils.setDefaultTheme(this);
        super.onCreate(savedInstanceState);
    }
}
