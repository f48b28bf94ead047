/*
 * Submits a prepared Coil request on the loader for the screen's car context and returns its
 * cancellable Disposable.
 */
package com.ixlalio.umc.android_auto.swyx

import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest

internal class ContactImageEnqueue(
    private val screen: SwyxAutoContactsScreen,
    private val request: ImageRequest,
) {
    suspend operator fun invoke(): Disposable {
        return Coil.imageLoader(screen.carContext).enqueue(request)
    }
}
