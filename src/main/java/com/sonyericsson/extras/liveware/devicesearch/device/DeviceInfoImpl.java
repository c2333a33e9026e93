/*
 * Holds one discovered device's type, icon, name, summary, manufacturer code and bearer list, as
 * built by DeviceControllerImpl, with no setters.
 */
package com.sonyericsson.extras.liveware.devicesearch.device;

import android.graphics.Bitmap;

import com.sonyericsson.extras.liveware.devicesearch.bearer.BearerInfo;

import java.util.List;

/**
 * Information about the device
 */
public class DeviceInfoImpl implements DeviceInfo {

    private int mType;
    private Bitmap mIcon;
    private String mName;
    private String mSummary;
    private List<BearerInfo> mBearerInfos;
    private int mManufacturer;

    /**
     * Name, summary and bearer list are required, and a null icon is allowed. The list reference
     * is stored as given, not copied, and getBearerInfoList returns that same list.
     */
    DeviceInfoImpl(int type, Bitmap icon, String name, String summary, int manufacturer, List<BearerInfo> bearerInfoWrapper) {
        if (name == null || summary == null || bearerInfoWrapper == null) {
            throw new IllegalArgumentException("name/summary/infos is null");
        }
        mType = type;
        mIcon = icon;
        mName = name;
        mSummary = summary;
        mManufacturer = manufacturer;
        mBearerInfos = bearerInfoWrapper;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public Bitmap getIcon() {
        return mIcon;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getSummary() {
        return mSummary;
    }

    @Override
    public int getManufacturer() {
        return mManufacturer;
    }

    @Override
    public List<BearerInfo> getBearerInfoList() {
        return mBearerInfos;
    }

    @Override
    public boolean isBravia() {
        // DeviceControllerImpl produces type 1 with manufacturer 1 in two cases: a Wi-Fi Display
        // TV whose name passes isWfdSonyBravia, and a DLNA renderer whose name passes
        // isSonyBravia.
        boolean isBravia = false;
        // TV type made by Sony
        if (mType == 1
                && mManufacturer == 1) {
            isBravia = true;
        }
        return isBravia;
    }
}
