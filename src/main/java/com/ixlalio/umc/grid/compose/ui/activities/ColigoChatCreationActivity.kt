/*
 * Shows the coligo chat creation screen from an XML layout, with a ComposeView overlay that
 * displays at most one dialog at a time. Two Compose state fields drive the overlay: error
 * messages arrive as EventBus events, and alert requests arrive through AlertDialogController
 * flows, which are collected only while the activity is resumed. Setting either field to null
 * hides its dialog. Button handlers clear the field before running their callbacks. EventBus
 * registration follows onStart/onStop, and a GridError event sends the user to the login screen.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import android.graphics.Color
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

/**
 * Hosts the coligo chat creation layout, with a ComposeView overlay that shows
 * error and alert dialogs.
 */
class ColigoChatCreationActivity : AppCompatGridActivity() {

    override fun onNetworkDisconnected() {
        // Intentionally empty
    }

    /**
     * Updated from sticky CallState events so the call banner reflects the current call state.
     */
    private val callBannerViewModel: CallBannerViewModel by viewModels()

    // Compose-compatible state for the error dialog overlay
    private var errorDialogMessage by mutableStateOf<ErrorManager.Message?>(null)

    // Compose-compatible state for AlertDialogController
    private var alertDialogRequest by mutableStateOf<AlertDialogController.DialogRequest?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.apply(this)
        // AlertDialogController collection
        lifecycleScope.launch {
            // Both collectors are cancelled when the activity drops below RESUMED and start again
            // when it resumes.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    AlertDialogController.dialog.collect { request ->
                        if (request.scope == DialogScope.CHAT) {
                            // Requests with any other scope are ignored, and a newer CHAT request
                            // replaces the one being shown.
                            alertDialogRequest = request
                        }
                    }
                }
                launch {
                    // The dialog closes only if the cancelled id matches the shown request; for
                    // example, cancelling id 7 while request 5 is visible leaves request 5 open.
                    AlertDialogController.cancel.collect { cancelledId ->
                        if (alertDialogRequest?.id == cancelledId) alertDialogRequest = null
                    }
                }
            }
        }

        // Transparent status and nav bars
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        // The layout must be set before findViewById can find the dialog_overlay view.
        setContentView(R.layout.activity_chat_creation_coligo)

        // Dialog overlay ComposeView, layered over the screen content
        findViewById<ComposeView>(R.id.dialog_overlay).setContent {
            AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
                // Only one dialog source at a time; error messages take priority
                when {
                    // A pending alert request is kept while an error is shown, so it appears again
                    // once the error is cleared.
                    errorDialogMessage != null -> ErrorDialogHost()
                    alertDialogRequest != null -> AlertDialogHost()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The check matters because EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    // -- EventBus hooks ---

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(state: CallState?) {
        // Because the subscription is sticky, the last posted CallState is delivered right after
        // registering in onStart, and a null state is passed on unchanged.
        callBannerViewModel.setOngoingCallBanner(state)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(errorMessage: ErrorManager.Message?) {
        // Errors that arrive while the activity is not resumed are dropped, not queued.
        if (errorMessage == null || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        // If prepareError returns null, nothing is shown; otherwise the new message replaces any
        // error already on screen.
        ErrorManager.prepareError(this, errorMessage)?.let { prepared -> errorDialogMessage = prepared }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(gridError: GridError?) {
        // Any GridError, even a null one, leads to the login activity.
        NavigateTo.loginActivity(this)
    }

    // -- Compose overlay content ------------------------------------------

    @Composable
    private fun ErrorDialogHost() {
        val msg = errorDialogMessage ?: return
        val context = LocalContext.current

        // Keying the effect on msg restarts the 3-second timer whenever a different message is
        // shown.
        LaunchedEffect(msg) {
            if (msg.autoDismiss) {
                delay(3_000)
                // The identity check stops an old timer from clearing a newer message that
                // replaced it during the delay.
                if (errorDialogMessage === msg) errorDialogMessage = null
            }
        }

        val messageText = buildString {
            append(msg.errorMessage ?: "")
            if (!msg.extraInfo.isNullOrEmpty()) {
                append(context.getString(R.string.error_dialog_details))
                append(msg.extraInfo)
            }
        }

        // Without a callback the dialog shows only OK; a callback that is not single-button adds a
        // Cancel button, which only clears the dialog.
        val isSingleButton = msg.callback == null || msg.callback.isSingleButton

        AppAlertDialog(
            title = msg.errorLevel.getString(context),
            message = messageText,
            confirmText = stringResource(R.string.ok),
            onConfirm = {
                val callback = msg.callback
                errorDialogMessage = null
                callback?.callBack()
            },
            dismissText = if (!isSingleButton) stringResource(R.string.cancel) else null,
            onDismiss = if (!isSingleButton) {
                { errorDialogMessage = null }
            } else null,
            cancelable = false,
        )
    }

    @Composable
    private fun AlertDialogHost() {
        val request = alertDialogRequest ?: return
        val props = request.properties
        // An empty title is passed as null, the same as no title.
        val titleText = props.title?.takeIf { it.isNotEmpty() }
        val messageText = props.message ?: ""

        AppAlertDialog(
            title = titleText,
            message = messageText,
            confirmText = props.positiveButtonText ?: "",
            onConfirm = {
                alertDialogRequest = null
                props.onPositiveCallback?.run()
            },
            dismissText = props.negativeButtonText,
            onDismiss = {
                alertDialogRequest = null
                props.onNegativeCallback?.run()
            },
            neutralText = props.neutralButtonText,
            onNeutral = if (!props.neutralButtonText.isNullOrEmpty()) {
                {
                    // The state is cleared before the callback runs, so a callback that posts a
                    // new request is not overwritten. The neutral handler exists only when the
                    // neutral text is non-empty.
                    alertDialogRequest = null
                    props.onNeutralCallback?.run()
                }
            } else null,
            cancelable = true,
            onDismissRequest = { alertDialogRequest = null },
        )
    }
}
