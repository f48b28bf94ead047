/*
 * Forwards a suspending invoke straight to the screen's onInvalidate.
 */
package com.ixlalio.umc.android_auto.swyx

class PlaceholderInvalidateAction(private val screen: SwyxAutoRecentsScreen) {
    suspend operator fun invoke() { screen.onInvalidate() }
}
