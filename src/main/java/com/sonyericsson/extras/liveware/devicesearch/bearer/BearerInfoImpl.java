/*
 * Stores a bearer's values in two string-keyed maps, one for Parcelable values and one for Bitmap
 * values. Package code fills them through the put methods, and readers use the BearerInfo getters.
 * Keys and values must be non-null, each key may be put only once per map, and a missing key
 * throws instead of returning null.
 */
package com.sonyericsson.extras.liveware.devicesearch.bearer;

import android.graphics.Bitmap;
import android.os.Parcelable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BearerInfoImpl implements BearerInfo {

    private BearerInfo.Type mType;
    private Map<String, Parcelable> mParcelableValueMap;
    private Map<String, Bitmap> mBitmapValueMap;

    /**
     * A null type throws IllegalArgumentException.
     */
    BearerInfoImpl(BearerInfo.Type type) {
        mParcelableValueMap = new HashMap<String, Parcelable>();
        mBitmapValueMap = new HashMap<String, Bitmap>();

        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        mType = type;
    }

    void putParcelableValue(String key, Parcelable value) {
        putValue(key, value, mParcelableValueMap);
    }

    void putBitmapValue(String key, Bitmap value) {
        putValue(key, value, mBitmapValueMap);
    }

    private <T> boolean containsKey(String key, Map<String, T> map) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        return map.containsKey(key);
    }

    private <T> T getValue(String key, Map<String, T> map) {
        if (!containsKey(key, map)) {
            throw new RuntimeException("value is not found");
        }
        return map.get(key);
    }

    /**
     * A second put for the same key throws instead of replacing the value.
     */
    private <T> void putValue(String key, T value, Map<String, T> map) {
        if (value == null) {
            throw new IllegalArgumentException("value is null");
        }
        if (containsKey(key, map)) {
            throw new RuntimeException("key is duplicated");
        }
        map.put(key, value);
    }

    /**
     * Recycles every stored bitmap and empties both maps, so afterwards every get throws and every
     * contains returns false.
     */
    @Override
    public void release() {
        mParcelableValueMap.clear();
        Collection<Bitmap> bitmaps = mBitmapValueMap.values();
        for (Bitmap bitmap : bitmaps) {
            bitmap.recycle();
        }
        mBitmapValueMap.clear();
    }

    /**
     * The copy holds the same Parcelable references but no bitmaps, so releasing the copy leaves
     * this object's bitmaps untouched.
     */
    @Override
    public BearerInfo cloneExceptBitmap() {
        BearerInfoImpl info = new BearerInfoImpl(mType);
        info.mParcelableValueMap.putAll(this.mParcelableValueMap);
        return info;
    }

    @Override
    public Type getType() {
        return mType;
    }

    /**
     * Unchecked cast: a wrong T shows up only as a ClassCastException where the caller uses the
     * result.
     */
    @Override
    public <T extends Parcelable> T getParcelableValue(String key) {
        return (T)getValue(key, mParcelableValueMap);
    }

    @Override
    public Bitmap getBitmapValue(String key) {
        return getValue(key, mBitmapValueMap);
    }

    @Override
    public boolean containsParcelableKey(String key) {
        return containsKey(key, mParcelableValueMap);
    }

    @Override
    public boolean containsBitmapKey(String key) {
        return containsKey(key, mBitmapValueMap);
    }
}
