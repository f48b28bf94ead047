/*
 * Function object that forwards each invocation to the delete callback unchanged.
 */
package com.ixlalio.umc.grid.compose.ui.components

internal class DeleteMessageAction(
    private val onDeleteMessage: () -> Unit
) : Function0<Unit> {
    @Override
    override operator fun invoke() {
        onDeleteMessage()
    }
}
