/*
 * Shows the details screen for one chat, whose id comes from the launching intent, and hosts a
 * Compose overlay that renders either an error dialog or a generic alert dialog. Both dialogs are
 * driven by two Compose state fields: errorDialogMessage is filled from EventBus error events, and
 * alertDialogRequest is filled from the AlertDialogController flows, which are collected only
 * while the activity is resumed. Between onStart and onStop the activity listens to the chat
 * manager, so it closes itself when this chat is deleted, and it is registered on EventBus for
 * call state, error and grid error events.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.galvevik.vera.R
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.chatroom.ChatListenerAdapter
import com.galvevik.vera.grid.chatroom.ChatRoom
import com.galvevik.vera.grid.error.GridError
import com.ixlalio.umc.calls.CallState
import com.ixlalio.umc.grid.compose.ui.components.AppAlertDialog
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.AlertDialogController
import com.ixlalio.umc.grid.compose.utils.DialogScope
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.utils.ErrorManager
import com.ixlalio.umc.utils.NavigateTo
import com.ixlalio.umc.utils.ui.EdgeToEdgeHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ColigoChatDetailsActivity : AppCompatGridActivity() {

    private val callBannerViewModel by viewModels<CallBannerViewModel>()

    /**
     * Assigned only in onCreate, and only when the intent extra is non-empty; the delete listener
     * compares against it.
     */
    lateinit var chatId: String
        private set

    /**
     * When this is non-null it wins over alertDialogRequest in the overlay's when, so an error
     * hides any pending alert until it is cleared.
     */
    private var errorDialogMessage by mutableStateOf<ErrorManager.Message?>(null)

    /**
     * Cleared by any dialog button, by an outside dismiss, or by a cancel event carrying the same
     * id.
     */
    private var alertDialogRequest by mutableStateOf<AlertDialogController.DialogRequest?>(null)

    private val chatListener: ChatListenerAdapter =
        object : ChatListenerAdapter() {
            override fun onChatDelete(vararg chatRooms: ChatRoom?) {
                super.onChatDelete(*chatRooms)
                // A null room gives a null chatId, which never equals chatId, so null entries are
                // skipped; finish is posted through runOnUiThread because the callback thread is
                // not fixed here.
                for (chatRoom in chatRooms) {
                    if (chatRoom?.chatId == chatId) {
                        runOnUiThread { finish() }
                    }
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.apply(this)

        lifecycleScope.launch {
            // Both collectors are cancelled when the activity drops below RESUMED and are started
            // again when it returns.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    AlertDialogController.dialog.collect { request ->
                        if (request.scope == DialogScope.CHAT) {
                            alertDialogRequest = request
                        }
                    }
                }

                launch {
                    AlertDialogController.cancel.collect { id ->
                        if (alertDialogRequest?.id == id) {
                            alertDialogRequest = null
                        }
                    }
                }
            }
        }

        val chatId: String? = intent?.getStringExtra("chat_id")
        // A missing or empty chat_id ends the activity without setting any content.
        if (!chatId.isNullOrEmpty()) {
            this.chatId = chatId
            setContentView(R.layout.activity_chat_details_coligo)
            findViewById<ComposeView>(R.id.dialog_overlay).setContent {
                AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
                    // If both states are null, nothing is drawn.
                    when {
                        errorDialogMessage != null -> ErrorDialogHost()
                        alertDialogRequest != null -> AlertDialogHost()
                    }
                }
            }
        } else {
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // Subscribing to listener
        grid.chatManager.subscribe(chatListener)

        // The isRegistered guard is needed because EventBus throws if the same subscriber
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        // Unsubscribing listener
        grid.chatManager.unsubscribe(chatListener)

        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    override fun onNetworkDisconnected() {
        // do nothing
    }

    /**
     * Sticky, so the last CallState posted before registration is delivered as soon as register
     * runs.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(callState: CallState) {
        callBannerViewModel.setOngoingCallBanner(callState)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: ErrorManager.Message?) {
        // Errors arriving while not resumed are dropped, not queued, and so are messages that
        // prepareError turns into null.
        if (message == null || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return

        val prepared = ErrorManager.prepareError(this, message) ?: return

        errorDialogMessage = prepared
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(gridError: GridError?) {
        // Every GridError, null included, sends the user to login.
        NavigateTo.loginActivity(this)
    }

    @Composable
    private fun ErrorDialogHost() {
        val errorMsg = errorDialogMessage ?: return
        val ctx = LocalContext.current

        // The effect is keyed on the message, so a new message restarts the three-second timer;
        // the identity check makes the timer clear only the message it was started for.
        LaunchedEffect(errorMsg) {
            if (errorMsg.autoDismiss) {
                delay(3_000L)
                if (errorDialogMessage === errorMsg) {
                    errorDialogMessage = null
                }
            }
        }

        // For example, a text "Failed" with extraInfo "timeout" becomes "Failed", then the details
        // label, then "timeout".
        val body = buildString {
            append(errorMsg.errorMessage ?: "")
            if (!errorMsg.extraInfo.isNullOrEmpty()) {
                append(ctx.getString(R.string.error_dialog_details))
                append(errorMsg.extraInfo)
            }
        }

        // A cancel button appears only when there is a callback that is not single-button; confirm
        // clears the state before running the callback, so the callback can post a new error.
        val hasTwoButtons = errorMsg.callback != null && !errorMsg.callback.isSingleButton()
        val title = errorMsg.errorLevel.getString(ctx)
        val ok = stringResource(R.string.ok)
        val cancel = if (hasTwoButtons) stringResource(R.string.cancel) else null

        AppAlertDialog(
            title = title,
            message = body,
            confirmText = ok,
            onConfirm = {
                errorDialogMessage = null
                errorMsg.callback?.callBack()
            },
            dismissText = cancel,
            onDismiss = if (hasTwoButtons) {
                { errorDialogMessage = null }
            } else null,
            cancelable = false,
        )
    }

    @Composable
    private fun AlertDialogHost() {
        val request = alertDialogRequest ?: return
        val props = request.properties
        // An empty title is passed as null.
        val title = props.title?.takeIf { it.isNotEmpty() }
        val message = props.message ?: ""
        val positiveText = props.positiveButtonText ?: ""
        val negativeText = props.negativeButtonText
        val neutralText = props.neutralButtonText

        // Each button clears the request before running its callback, while an outside dismiss
        // clears it without running any callback.
        AppAlertDialog(
            title = title,
            message = message,
            confirmText = positiveText,
            onConfirm = {
                alertDialogRequest = null
                props.onPositiveCallback?.run()
            },
            dismissText = negativeText,
            onDismiss = {
                alertDialogRequest = null
                props.onNegativeCallback?.run()
            },
            neutralText = neutralText,
            onNeutral = if (!neutralText.isNullOrEmpty()) {
                {
                    alertDialogRequest = null
                    props.onNeutralCallback?.run()
                }
            } else null,
            cancelable = true,
            onDismissRequest = { alertDialogRequest = null },
        )
    }
}
