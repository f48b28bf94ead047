/*
 * Callback that does nothing, for slots needing no action.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

internal object SwyxVoicemailNoOpAction : () -> Unit {
    override fun invoke() {
        // no op
    }
}
