/*
 * A shared action that ignores the call, for controls that need no behavior.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

internal object NoOpAction: () -> Unit {
    override fun invoke() {}
}
