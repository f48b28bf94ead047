package com.ixlalio.umc.camera

/** What the camera surface is capturing. */
enum class CameraCaptureMode {
    /**
     * Used when the mode extra is missing or unrecognised.
     */
    PHOTO,
    VIDEO,
}
