/*
 * Maps a call transfer mode to the matching CallControlViewModel handler and passes the Activity
 * as context. Because the class implements () -> Unit, an instance can be passed directly wherever
 * a click lambda is expected.
 */
package com.ixlalio.umc.grid.compose.ui.screens.call

import android.app.Activity
import androidx.compose.runtime.MutableState
import com.ixlalio.umc.utils.CallActionData.CallTransferMode
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallControlViewModel

class TransferActionClick(private val action: CallTransferMode, private val context: Activity, private val showAvailableDeviceMenuDelegate: MutableState<Boolean>, private val callControlViewModel: CallControlViewModel) : () -> Unit {
    override fun invoke() {
        when (action) {
            CallTransferMode.CONFERENCE -> {
                callControlViewModel.onConferenceClicked(context)
            }
            CallTransferMode.DEVICE -> {
                callControlViewModel.onDeviceTransferClicked(context)
            }
            // NONE and CONSULTED share the add-call handler, so both start the same add-call flow
            // in the view model.
            CallTransferMode.NONE -> {
                callControlViewModel.onAddCallClicked(context)
            }
            CallTransferMode.CONSULTED -> {
                callControlViewModel.onAddCallClicked(context)
            }
            CallTransferMode.DIRECT -> {
                callControlViewModel.onDirectTransferClicked(context)
            }
        }
    }
}
