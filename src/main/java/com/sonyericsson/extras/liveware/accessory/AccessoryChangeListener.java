package com.sonyericsson.extras.liveware.accessory;

/**
 * The callback carries no details, so listeners must re-read whatever state they need.
 */
public interface AccessoryChangeListener {

    /**
     * Called when the accessory library has changed
     */
    public void onChange();
}
