package com.ixlalio.umc.statusreporter.capability;

/**
 * Defines a capability for reacting to a
 * {@link android.hardware.SensorEvent} for
 * any shaking motion of the device.
 */
public interface Shakeable {

    /**
     * Invoked instantly after a
     * shake motion has been completed.
     */
    void onShake();
}
