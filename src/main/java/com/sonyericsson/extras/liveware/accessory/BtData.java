/*
 * Holds an address string as extra data. The address stays null when the no-argument constructor
 * is used, until it is set.
 */
package com.sonyericsson.extras.liveware.accessory;

public class BtData implements ExtraData {

    private String mAddress;

    public BtData() {

    }

    public BtData(String btAddress) {
        mAddress = btAddress;
    }

    public void setAddress(String btAddress) {
        mAddress = btAddress;
    }

    public String getAddress() {
        return mAddress;
    }
}
