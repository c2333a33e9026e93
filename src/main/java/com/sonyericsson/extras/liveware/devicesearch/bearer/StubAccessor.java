package com.sonyericsson.extras.liveware.devicesearch.bearer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import com.sonyericsson.extras.liveware.utils.Dbg;

import java.util.ArrayList;
import java.util.List;

/**
 * It simulates the search of devices and it tries to connect to them. It does not really find
 * anything but it communicate as if it did. The found devices are dummies.
 */
public class StubAccessor extends AbstractAccessor {

    /** The Constant LOG_PREFIX. */
    private static final String LOG_PREFIX = "[StubAccessor]";

    /** The list of bearer info held by stub accessor. */
    private List<BearerInfo> mBearerInfos = new ArrayList<BearerInfo>();

    /** The handler. */
    private Handler mHandler = new Handler();

    /**
     * Instantiates a new stub accessor.
     *
     * @param bundle the Bundle
     */
    /* package */StubAccessor(Bundle bundle) {
        if (bundle == null) {
            throw new IllegalArgumentException("bundle is null");
        }

        List<Bundle> bearers = bundle.getParcelableArrayList("BEARERS");
        for (Bundle bearer : bearers) {

            // Bearer Infoのtypeを取得
            String type = bearer.getString("TYPE");

            BearerInfoImpl info = new BearerInfoImpl(stringToBearerInfoType(type));

            // Parcelable を取得
            List<Bundle> parcelableValues = bearer.getParcelableArrayList("PARCELABLE_VALUES");
            if (parcelableValues != null) {
                for (Bundle value : parcelableValues) {
                    String key = value.getString("KEY");
                    Parcelable v = value.getParcelable("VALUE");
                    info.putParcelableValue(key, v);
                    if(Dbg.d()) {
                        Dbg.d("DeviceSearchPage" + LOG_PREFIX + "PARCELABLE_VALUES key = " + key);
                    }
                }
            }

            // Bitmap を取得
            List<Bundle> bitmapValues = bearer.getParcelableArrayList("BITMAP_VALUES");
            if (bitmapValues != null) {
                for (Bundle value : bitmapValues) {
                    String key = value.getString("KEY");
                    Bitmap v = ((Bitmap)value.getParcelable("VALUE")).copy(
                            Bitmap.Config.ARGB_8888, false);
                    info.putBitmapValue(key, v);
                    if(Dbg.d()) {
                        Dbg.d("DeviceSearchPage" + LOG_PREFIX + "BITMAP_VALUES key = " + key);
                    }
                }
            }

            mBearerInfos.add(info);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see com.sonyericsson.extras.liveware.devicesearch.bearer.Accessor#dispose()
     */
    @Override
    public void dispose() {
        for (BearerInfo info : mBearerInfos) {
            info.release();
        }
        mBearerInfos.clear();
    }

    /*
     * (非 Javadoc)
     *
     * @see com.sonyericsson.extras.liveware.devicesearch.bearer.Accessor#getType()
     */
    @Override
    public Accessor.Type getType() {
        return Accessor.Type.STUB;
    }

    /*
     * (非 Javadoc)
     *
     * @see com.sonyericsson.extras.liveware.devicesearch.bearer.Accessor#search()
     */
    @Override
    public void search() {
        if (Dbg.d()) {
            Dbg.d("DeviceSearchPage" + LOG_PREFIX + "mBearerInfos size = " + mBearerInfos.size());
        }
        getListener().notifyBearersFound(this, new ArrayList<BearerInfo>(mBearerInfos));
        mBearerInfos.clear();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getListener().notifySearchCompleted(StubAccessor.this);
            }
        }, 1000);
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.sonyericsson.extras.liveware.devicesearch.bearer.Accessor#connect(com.sonyericsson.extras.liveware.devicesearch.bearer.BearerInfo)
     */
    @Override
    public void connect(BearerInfo info) {
        // Do nothing. Just notify.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getListener().notifyConnectCompleted(StubAccessor.this, true);
            }
        }, 1000);
    }

    /*
     * (非 Javadoc)
     *
     * @see com.sonyericsson.extras.liveware.devicesearch.bearer.Accessor#cancel()
     */
    @Override
    public void cancel() {
        // Do nothing.
    }

    /**
     * Convert string to BearerInfo.Type.
     *
     * @param type the string representing type
     * @return the BearerInfo.Type
     */
    private BearerInfo.Type stringToBearerInfoType(String type) {
        BearerInfo.Type t;

        if (type.equals("DLNA_DMR")) {
            t = BearerInfo.Type.DLNA_DMR;
        } else if (type.equals("DLNA_DMS")) {

            t = BearerInfo.Type.DLNA_DMS;
        } else if (type.equals("WIFI_DISPLAY")) {
            t = BearerInfo.Type.WIFI_DISPLAY;
        } else if (type.equals("BLUETOOTH")) {
            t = BearerInfo.Type.BLUETOOTH;
        } else if (type.equals("LIVEWARE_MANAGER")) {
            t = BearerInfo.Type.LIVEWARE_MANAGER;
        } else {
            throw new RuntimeException("Illegal type. type = " + type);
        }
        return t;
    }
}
