/*
 * Lists the activities that can serve one accessory feature. The list is built once, in the
 * constructor, and is not refreshed afterwards. For each activity that the package manager
 * resolves for the feature's action, the adapter keeps one ApplicationData, in the order the query
 * returns them. Rows show that entry's icon and label, and each item id is simply its position.
 */
package com.sonyericsson.extras.liveware.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.accessory.Accessory;
import com.sonyericsson.extras.liveware.accessory.Feature;
import com.sonyericsson.extras.liveware.utils.ApplicationData;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps that can serve an accessory's feature, by default its connect launch: those that take
 * the feature's intent. Each row's tag is its ApplicationData.
 */
public class PreferredsAdapter extends BaseAdapter {

    private final Context mCtx;

    private final List<ApplicationData> mApps = new ArrayList<ApplicationData>();

    public PreferredsAdapter(Context ctx, Accessory acc) {
        // The two-argument form lists apps for connect launch.
        this(ctx, acc, Feature.FEATURE_APPLAUNCH);
    }

    public PreferredsAdapter(Context ctx, Accessory acc, int featureType) {
        mCtx = ctx;
        Feature f = acc.getFeature(featureType);
        // When the accessory lacks the feature, the list stays empty and getCount returns zero.
        if (f != null) {
            PackageManager pm = ctx.getPackageManager();
            // The feature's intent value is an action string, so this finds every installed
            // activity whose filter has that action.
            for (ResolveInfo ri : pm.queryIntentActivities(new Intent(f.getIntent()), 0)) {
                mApps.add(new ApplicationData(pm, ri.activityInfo));
            }
        }
    }

    @Override
    public int getCount() {
        return mApps.size();
    }

    @Override
    public Object getItem(int position) {
        return mApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; otherwise the platform's icon-and-text list item is inflated.
        View row = convertView != null ? convertView : View.inflate(mCtx,
                android.R.layout.activity_list_item, null);
        ApplicationData app = mApps.get(position);
        ((ImageView)row.findViewById(android.R.id.icon)).setImageDrawable(app.getIcon());
        ((TextView)row.findViewById(android.R.id.text1)).setText(app.getName());
        // ApplicationSelectionActivity.onListItemClick reads the chosen app back from this tag.
        row.setTag(app);
        return row;
    }
}
