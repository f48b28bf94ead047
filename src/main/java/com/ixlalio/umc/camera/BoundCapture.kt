package com.ixlalio.umc.camera

import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.video.Quality
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture

/**
 * Result of one bind: the camera plus its preview, image and video use cases.
 * videoQuality defaults to null and supportedVideoQualities to an empty set.
 */
internal data class BoundCapture(
    val camera: Camera?,
    val preview: Preview?,
    val imageCapture: ImageCapture?,
    val videoCapture: VideoCapture<Recorder>?,
    val videoQuality: Quality? = null,
    val supportedVideoQualities: Set<Quality> = emptySet(),
)
