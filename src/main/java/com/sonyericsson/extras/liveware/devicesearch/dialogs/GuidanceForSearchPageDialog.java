/*
 * Builds the search page help dialog from an inflated layout with Bluetooth, Wi-Fi and Miracast
 * sections. Each section has an underlined read-more link that expands its detail text once. The
 * fragment itself handles clicks on these links and on a Wi-Fi settings button, which opens Wi-Fi
 * settings at most once per instance. The Miracast section is wired only when a given package is
 * installed and is hidden otherwise. Subtitles are tinted with a theme accent colour when that
 * resource exists, and the OK button records a tracking event.
 */
package com.sonyericsson.extras.liveware.devicesearch.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.R;
import com.sonyericsson.extras.liveware.analytics.SmartConnectAnalytics;
import com.sonyericsson.extras.liveware.devicesearch.util.Utils;
import com.sonyericsson.extras.liveware.utils.Dbg;
import com.sonyericsson.extras.liveware.utils.UIUtils;

/**
 * Guidance dialog.
 */
public class GuidanceForSearchPageDialog extends
        DialogFragment implements View.OnClickListener {

    private static final String LOG_PREFIX = "[GuidanceForSearchPageDialog]";
    /**
     * Set only when the Miracast section is hidden.
     */
    private LinearLayout mMiracastLayout = null;
    private TextView mBluetoothMore = null;
    /**
     * Stays null when the Miracast package is missing, so the equals check in onClick does not
     * match it for any clicked view.
     */
    private TextView mMiracastMore = null;
    private TextView mWifiMore = null;

    private TextView mBluetoothDetail = null;
    private TextView mMiracastDetail = null;
    private TextView mWifiDetail = null;

    private Button mWifiSetting = null;
    //Prevention Continuous click
    private boolean mWifiSettingOpened = false;

    public static final String FRAGMENT_TAG = "guidance_for_search_page_dialog";

    /**
     * Constructor.
     */
    private GuidanceForSearchPageDialog() {
    }

    /**
     * Get a new instance.
     *
     * @return new instance of GuidanceForSearchPageDialog
     */
    public static GuidanceForSearchPageDialog newInstance() {
        return new GuidanceForSearchPageDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null parent is passed because the AlertDialog hosts the view.
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.search_page_guidance, null);
        UIUtils.applyDirectionality(view);

        mBluetoothMore = (TextView) view.findViewById(R.id.guidance_bluetooth_read_more);
        mBluetoothDetail = (TextView) view.findViewById(R.id.guidance_bluetooth_detail);
        mWifiMore = (TextView) view.findViewById(R.id.guidance_wifi_read_more);
        mWifiDetail = (TextView) view.findViewById(R.id.guidance_wifi_detail);
        mWifiSetting = (Button) view.findViewById(R.id.guidance_wifi_setting);

        // One underlined string is built once and set on each read-more link.
        String readMoreText = getString(R.string.smartconnect_strings_add_device_more_txt);
        SpannableString spannableString = getSpannableString(readMoreText);

        mBluetoothMore.setOnClickListener(this);
        mWifiMore.setOnClickListener(this);
        mWifiSetting.setOnClickListener(this);
        mBluetoothMore.setText(spannableString);
        mWifiMore.setText(spannableString);
        // The Miracast views are looked up only when the checked package is installed; otherwise
        // the whole layout is set to GONE and the Miracast link and detail fields stay null.
        if (Utils.checkInstalled(getActivity().getApplicationContext(),
                "com.sonymobile.tvout.wifidisplay")) {
            mMiracastMore = (TextView) view
                    .findViewById(R.id.guidance_miracast_read_more);
            mMiracastDetail = (TextView) view.findViewById(R.id.guidance_miracast_detail);
            mMiracastMore.setOnClickListener(this);
            mMiracastMore.setText(spannableString);
        } else {
            mMiracastLayout = (LinearLayout) view.findViewById(R.id.guidance_miracastlayout);
            mMiracastLayout.setVisibility(View.GONE);
        }
        // If no accent colour resource is found, the subtitles keep the layout's colour. The
        // Miracast subtitle is tinted even when its section is hidden.
        try {
            int color = getThemeAccentColor();
            TextView miracastSubTitle = (TextView) view
                    .findViewById(R.id.guidance_miracast_subtitle);
            TextView bluetoothSubTitle = (TextView) view
                    .findViewById(R.id.guidance_bluetooth_subtitle);
            TextView wifiSubTitle = (TextView) view
                    .findViewById(R.id.guidance_wifi_subtitle);
            bluetoothSubTitle.setTextColor(color);
            wifiSubTitle.setTextColor(color);
            miracastSubTitle.setTextColor(color);
        } catch (NoSuchCustomThemeException e) {
            if (Dbg.d()) {
                Dbg.d("DeviceSearchPage" +
                        LOG_PREFIX + "#getThemeAccentColor thrown the NoSuchCustomThemeException : ", e);
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.smartconnect_strings_add_device_help_header_txt)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK click only records a tracking event; closing the dialog is left
                        // to the builder's default behaviour.
                        SmartConnectAnalytics.trackSearchPageTracking(
                                getActivity().getApplicationContext(),
                                "Help Dialog", "OK");
                    }
                })
                .create();
    }

    @Override
    public void onClick(View v) {
        // Each read-more link expands once: the detail text is filled in, the link text is
        // emptied, and the link is made neither focusable nor clickable, so it cannot fire again.
        if (v.equals(mBluetoothMore)) {
            mBluetoothDetail.setText(R.string.smartconnect_strings_add_device_bluetooth_detail_txt);
            mBluetoothMore.setText("");
            mBluetoothMore.setFocusable(false);
            mBluetoothMore.setClickable(false);

        } else if (v.equals(mMiracastMore)) {
            mMiracastDetail.setText(R.string.smartconnect_strings_add_device_miracast_detail_txt);
            mMiracastMore.setText("");
            mMiracastMore.setFocusable(false);
            mMiracastMore.setClickable(false);
        } else if (v.equals(mWifiMore)) {
            mWifiDetail.setText(R.string.smartconnect_strings_add_device_wifi_detail_txt);
            mWifiMore.setText("");
            mWifiMore.setFocusable(false);
            mWifiMore.setClickable(false);
        } else if (v.equals(mWifiSetting)) {
            // The flag is set only here, so repeated taps, even quick ones before the settings
            // screen appears, open settings only once for this dialog instance.
            if (!mWifiSettingOpened) {
                mWifiSettingOpened = true;
                Utils.openWifiSettings(getActivity());
            }
        }
    }

    /**
     * Get a SpannableString
     *
     * @return SpannableString
     */
    private SpannableString getSpannableString(String text) {
        SpannableString spannableString = new SpannableString(text);
        // The span covers the whole text from 0 to its length; for example, a 9-character string
        // is underlined from index 0 to 9.
        spannableString.setSpan(
                new UnderlineSpan(), 0, text.length(), 0);
        return spannableString;
    }

    /**
     * this is custom theme exception.
     */
    private static class NoSuchCustomThemeException extends Exception {
        public NoSuchCustomThemeException(String message) {
            super(message);
        }
    }

    /**
     * Get Theme Accent Colour.
     *
     * @return int
     * @throws NoSuchCustomThemeException custom theme not exist.
     */
    private int getThemeAccentColor() throws NoSuchCustomThemeException {
        // getIdentifier returns 0 when no resource with that name, type and package exists, so the
        // newer name is tried first and then the older one.
        int id = getActivity().getResources().getIdentifier(
                "somc_theme_accent_color_light", "color",
                "com.sonyericsson.uxp");
        if (id == 0) {
            // Fall back to the older accent color resource
            id = getActivity().getResources().getIdentifier("semc_theme_accent_color",
                    "color", "com.sonyericsson.uxp");
        }
        // When neither name is found, the exception lets onCreateDialog skip the tinting instead
        // of passing id 0 to getColor.
        if (id == 0) {
            throw new NoSuchCustomThemeException("Not found the custom theme accent color.");
        }

        return getActivity().getResources().getColor(id);
    }
}
