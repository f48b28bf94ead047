/*
 * Function object that forwards each invocation to the try-again callback unchanged.
 */
package com.ixlalio.umc.grid.compose.ui.components

internal class TryAgainAction(
    private val onTryAgain: () -> Unit
) : Function0<Unit> {
    @Override
    override operator fun invoke() {
        onTryAgain()
    }
}
