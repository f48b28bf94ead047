/*
 * Click action that calls CallsUtils.makeCallForcedMode for callableNumber with 302, isHidden and
 * preferredCallerId, then runs onDismissRequest; if the call throws, onDismissRequest is not
 * reached.
 */
package com.ixlalio.umc.grid.compose.ui.components

import android.view.View
import com.ixlalio.umc.calls.CallsUtils

class ForcedModeCallAction(
    val view: View,
    val callableNumber: String,
    val isHidden: Boolean,
    val preferredCallerId: String,
    val onDismissRequest: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        CallsUtils.makeCallForcedMode(view, callableNumber, null, 302, isHidden, preferredCallerId)
        onDismissRequest()
    }
}
