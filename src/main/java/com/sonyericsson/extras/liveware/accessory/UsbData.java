package com.sonyericsson.extras.liveware.accessory;

/**
 * This class is used to describe USB attributes for an accessory.
 */
public class UsbData implements ExtraData {

    /**
     * Flag to set if the accessory has a device capability
     */
    public static final int CAPABILITY_DEVICE = 1;
    /**
     * Flag to set if the accessory has a class capability
     */
    public static final int CAPABILITY_CLASS = 2;

    /**
     * The vendor id.
     */
    private int mVid;

    /**
     * The product id.
     */
    private int mPid;

    /**
     * The device capability
     */
    private int mCapabilities;

    /**
     * The device serial.
     */
    private String mSerial;

    public UsbData() {
        // Empty constructor
    }

    public UsbData(int vid, int pid, String serial, int capabilities) {
        mVid = vid;
        mPid = pid;
        mSerial = serial;
        mCapabilities = capabilities;
    }

    /**
     * Sets the USB VID part of the data
     *
     * @param vid The VID
     */
    public void setVid(int vid) {
        mVid = vid;
    }

    /**
     * Sets the USB PID part of the data
     *
     * @param pid The PID
     */
    public void setPid(int pid) {
        mPid = pid;
    }

    /**
     * Sets the USB Capability
     *
     * @param capabilities The capability
     */
    public void setCapabilities(int capabilities) {
        mCapabilities = capabilities;
    }

    /**
     * Sets the USB serial part of the data
     *
     * @param serial The device serial
     */
    public void setSerial(String serial) {
        mSerial = serial;
    }

    /**
     * Gets the vendor ID
     *
     * @return The vid
     */
    public int getVid() {
        return mVid;
    }

    /**
     * Gets the product ID
     *
     * @return The pid
     */
    public int getPid() {
        return mPid;
    }

    /**
     * Gets the device serial
     *
     * @return The device serial
     */
    public String getSerial() {
        return mSerial;
    }

    /**
     * Gets the USB capability
     *
     * @return The capability
     */
    public int getCapabilities() {
        return mCapabilities;
    }
}
