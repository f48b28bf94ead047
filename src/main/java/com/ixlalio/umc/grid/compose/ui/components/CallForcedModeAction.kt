/*
 * Places a call through a forced connection mode and then runs the dismiss callback. As a
 * no-argument function object, it can be passed wherever a click handler lambda is expected.
 */
package com.ixlalio.umc.grid.compose.ui.components

import android.view.View
import com.ixlalio.umc.calls.CallsUtils
import com.ixlalio.umc.utils.CallActionData

internal class CallForcedModeAction(
    private val mode: CallActionData.CallConnectionMode,
    private val view: View,
    private val number: String,
    private val isHidden: Boolean,
    private val preferredCallerId: String,
    private val onDismissRequest: () -> Unit
) : Function0<Unit> {
    @Override
    override operator fun invoke() {
        // 301 forces a GSM call, 302 forces a VoIP call
        when (mode) {
            CallActionData.CallConnectionMode.GSM -> {
                // Both branches differ only in the mode code. Dismissal runs after
                // makeCallForcedMode returns, so if that call throws, the dismiss callback is
                // skipped.
                CallsUtils.makeCallForcedMode(view, number, null, 301, isHidden, preferredCallerId)
                onDismissRequest()
            }
            CallActionData.CallConnectionMode.VoIP -> {
                CallsUtils.makeCallForcedMode(view, number, null, 302, isHidden, preferredCallerId)
                onDismissRequest()
            }
        }
    }
}
