package com.ixlalio.umc.audio;

/**
 * This is the base class to hold information about a device to display in a device selection list on a call control panel
 */
public class CallControlDevice {
    public static final int MODE_REGULAR = 1;
    public static final int MODE_SPEAKER = 2;
    public static final int MODE_BLUETOOTH = 3;
    public static final int MODE_DEVICE_TRANSFER = 4;

    private final String label;
    private final int mode;
    private final boolean selected;

    /**
     * All fields are final, so changing the label or selection means building a new instance. mode
     * should be one of the MODE_ constants, but it is not checked.
     */
    public CallControlDevice(final String label, final int mode, final boolean selected) {
        this.label = label;
        this.mode = mode;
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    public int getMode() {
        return mode;
    }

    public boolean isSelected() {
        return selected;
    }

}
