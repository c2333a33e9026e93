package com.sonyericsson.extras.liveware.accessory;

/**
 * Empty marker interface that BtData and NfcData both implement as a shared type.
 */
public interface ExtraData {

}
