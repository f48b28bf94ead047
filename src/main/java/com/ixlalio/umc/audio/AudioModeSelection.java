package com.ixlalio.umc.audio;

/**
 * This is a callback interface to notify a listener about a device has been selected
 */
public interface AudioModeSelection {

    /**
      This notifies about a selected device
     */
    public void onModeSelected();
}
