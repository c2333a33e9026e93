/*
 * Lists the apps tied to one accessory, chosen by the accessory-id extra, with a checkbox footer,
 * and launches the app the user taps. onStart looks up the accessory and builds the list, or
 * finishes at once when no accessory matches. The click listener reads the app from the tapped
 * row's tag, saves it as the accessory's default if the box is checked, starts it and then
 * finishes the activity.
 */
package com.sonyericsson.extras.liveware.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.AccessoryManager;
import com.sonyericsson.extras.liveware.utils.ApplicationData;
import com.sonyericsson.extras.liveware.utils.PackageUtils;

/**
 * An activity to show a list of accessory specific apps and based on it launch them
 *
 */
public class PreferredsActivity extends Activity {
    private Accessory mAccessory;
    private CheckBox mCheck;
    private PreferredsAdapter mAdapter;

    /**
     * The view is built in onStart rather than onCreate, so the list and adapter are rebuilt each
     * time the activity starts.
     */
    @Override
    protected void onStart() {
        // A missing extra gives -1, which goes to the lookup unchanged; a null result ends the
        // activity.
        int id = getIntent().getIntExtra("com.sonyericsson.extras.liveware.extra.accessory", -1);
        mAccessory = AccessoryManager.getInstance(this).getAccessory(id);
        if (mAccessory != null) {
            mAdapter = new PreferredsAdapter(this, mAccessory);
            ListView list = new ListView(this);
            LinearLayout lay = (LinearLayout)View.inflate(this, R.layout.checkbox, null);
            list.addFooterView(lay);
            mCheck = (CheckBox)lay.findViewById(R.id.Checky);
            list.setAdapter(mAdapter);
            list.setOnItemClickListener(new AppClickListener());
            setContentView(list);
            setTitle(mAccessory.getUserDefName());
        } else {
            finish();
        }

        super.onStart();
    }

    private class AppClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ApplicationData app = (ApplicationData)view.getTag();
            if (mCheck.isChecked()) {
                PackageUtils.setAppLaunchDefault(PreferredsActivity.this, app, mAccessory);
            }
            Intent startIntent = new Intent();
            startIntent.setComponent(app.getComponentName());
            // The bearer type is always sent, and the address extra is added only when the
            // accessory has Bluetooth data.
            startIntent.putExtra("Bearer", mAccessory.getBearerType());
            if (mAccessory.getBtData() != null) {
                startIntent.putExtra("Address", mAccessory.getBtData().getAddress());
            }
            // NEW_TASK starts the app in its own task, apart from this activity, which finishes
            // right after.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(startIntent);
            } catch (RuntimeException e) {
                // We have to catch runtimeexception here because system might throw it
                // SecurityException and IllegalArgumentException is inherited from this
            }
            // Always finish, even if the launch failed
            finish();
        }
    };

}
