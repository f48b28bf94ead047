/*
 * Callbacks for a new communication device, passed as an int, or a changed device list.
 */
package com.ixlalio.umc.audio;

public interface AudioDevicesListener {
    public void onCommunicationDeviceChanged(final int mNewSelectedDevice);

    public void onDeviceListChange();
}
