/*
 * Same as ForcedModeCallAction but passes 301 instead of 302 to CallsUtils.makeCallForcedMode,
 * then runs onDismissRequest, which is skipped if the call throws.
 */
package com.ixlalio.umc.grid.compose.ui.components

import android.view.View
import com.ixlalio.umc.calls.CallsUtils

class SecondaryForcedModeCallAction(
    val view: View,
    val callableNumber: String,
    val isHidden: Boolean,
    val preferredCallerId: String,
    val onDismissRequest: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        CallsUtils.makeCallForcedMode(view, callableNumber, null, 301, isHidden, preferredCallerId)
        onDismissRequest()
    }
}
