package com.sonyericsson.extras.liveware.devicesearch.device;

import com.sonyericsson.extras.liveware.devicesearch.bearer.BearerInfo;

import java.util.List;

/**
 * Interface for DeviceController
 * Controls device information
 */
public interface DeviceController {

    /**
     * Destroy DeviceController object
     */
    public void dispose();

    /**
     * Generate DeviceInfo
     * @param bearerInfos List of BearerInfo
     * @return List of DeviceInfo
     */
    public List<DeviceInfo> createDeviceInfoList(List<BearerInfo> bearerInfos);

}
