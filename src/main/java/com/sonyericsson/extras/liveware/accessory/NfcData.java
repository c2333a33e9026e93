/*
 * Holds a product id string as extra data for an accessory. It stays null when the no-argument
 * constructor is used, until it is set.
 */
package com.sonyericsson.extras.liveware.accessory;

public class NfcData implements ExtraData {

    private String mProductId;

    public NfcData() {
    }

    public NfcData(String productId) {
        mProductId = productId;
    }

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        mProductId = productId;
    }
}
