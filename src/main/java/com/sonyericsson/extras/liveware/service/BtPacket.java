package com.sonyericsson.extras.liveware.service;

import android.os.Bundle;

/**
 * A packet of an accessory protocol as the Bluetooth service moves it: a header that tells how
 * much data follows, then the data. The service notes where the packet came from in its metadata
 * ("Address", the remote device's Bluetooth address).
 */
public abstract class BtPacket {

    private final Bundle mMetaData = new Bundle();

    public Bundle getMetaData() {
        return mMetaData;
    }

    /**
     * @return the number of data bytes that follow the header
     */
    public abstract int getDataLength();

    public abstract void setData(byte[] data);

    /**
     * @return the header and the data, as sent
     */
    public abstract byte[] toBytes();
}
