package com.galvevik.vera.grid;

import com.galvevik.vera.grid.model.alerter.AlerterDevice;

import java.util.Map;

/**
 * Implemented by code that reacts to device list changes.
 */
public interface DeviceListListener {
    /**
     * Called when the device list changes.
     * @param deviceList map of AlerterDevice objects.
     */
    void deviceListChanged(Map<String, AlerterDevice> deviceList);
}
