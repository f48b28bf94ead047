/*
 * Asks the screen to redraw, for use from a coroutine.
 */
package com.ixlalio.umc.android_auto.swyx

internal class PlaceholderInvalidationTask(
    private val screen: SwyxAutoContactsScreen,
) {
    suspend operator fun invoke() {
        screen.onInvalidate()
    }
}
