package com.ixlalio.umc.camera

/**
 * Input to the camera capture contract.
 */
data class CameraCaptureRequest(
    val mode: CameraCaptureMode = CameraCaptureMode.PHOTO,
    val defaultLens: CameraLens = CameraLens.REAR,
)
