package com.ixlalio.umc.camera

/** Which physical side of the phone the in-app camera's lens is facing. */
enum class CameraLens {
    /**
     * Declaration order fixes ordinal values and values() order.
     */
    REAR,
    FRONT,
}
