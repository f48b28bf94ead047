/*
 * Publishes requests to show and dismiss dialogs as hot flows that collectors elsewhere render.
 * show gives each request a fresh random UUID and returns it, and passing that id to cancel emits
 * it on a separate flow. The flows keep no replay, so a collector that subscribes late never sees
 * earlier requests.
 */
package com.ixlalio.umc.grid.compose.utils

import com.ixlalio.umc.utils.ui.views.AlertDialogUtils
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object AlertDialogController {

    data class DialogRequest(
        val id: String,
        val scope: DialogScope,
        val properties: AlertDialogUtils.DialogProperties
    )

    /**
     * tryEmit never suspends and returns its result without the caller checking it, so one pending
     * request can wait in the single buffer slot.
     */
    private val _dialog = MutableSharedFlow<DialogRequest>(extraBufferCapacity = 1)
    val dialog: SharedFlow<DialogRequest> = _dialog.asSharedFlow()

    private val _cancel = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val cancel: SharedFlow<String> = _cancel.asSharedFlow()

    @JvmStatic
    fun show(scope: DialogScope, dialogProperties: AlertDialogUtils.DialogProperties): String {
        val id = UUID.randomUUID().toString()
        _dialog.tryEmit(
            DialogRequest(
                id = id,
                scope = scope,
                properties = dialogProperties
            )
        )
        return id
    }

    @JvmStatic
    fun cancel(id: String) {
        _cancel.tryEmit(id)
    }
}
