/*
 * Hosts one chat room's message screen, tying the Grid chat callbacks, a roster client, three file
 * pickers and two Compose dialog overlays to a shared ChatMessagesListViewModel. Chat events from
 * GridChatActivity and file-transfer callbacks are pushed into the view model, and the Compose
 * screen redraws from there. The room is looked up again on every resume, and the activity
 * finishes if the chatId is no longer listed. EventBus delivers call state, error messages and
 * Grid errors only between onStart and onStop. Dialog state lives in two Compose state fields, and
 * the overlay in onCreate renders whichever is set.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.galvevik.vera.R
import com.galvevik.vera.grid.activity.GridChatActivity
import com.galvevik.vera.grid.chat.ChatFileTransferCallback
import com.galvevik.vera.grid.chat.ChatMessage
import com.galvevik.vera.grid.chatroom.ChatRoom
import com.galvevik.vera.grid.chatroom.ChatRoomProvider
import com.galvevik.vera.grid.chatroom.client.ChatRoomList
import com.galvevik.vera.grid.data.DataClientInsertCallback
import com.galvevik.vera.grid.data.DataClientItemsUpdateCallback
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.roster.clients.RosterGroupedClient
import com.ixlalio.umc.calls.CallState
import com.ixlalio.umc.camera.CameraCaptureContract
import com.ixlalio.umc.camera.CameraCaptureMode
import com.ixlalio.umc.camera.CameraCaptureRequest
import com.ixlalio.umc.camera.CameraLens
import com.ixlalio.umc.grid.compose.ui.callbacks.CheckStoragePermissionCallback
import com.ixlalio.umc.grid.compose.ui.components.AppAlertDialog
import com.ixlalio.umc.grid.compose.ui.screens.chat.MessagesScreen
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.AlertDialogController
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatMessagesListViewModel
import com.ixlalio.umc.utils.ErrorManager
import com.ixlalio.umc.utils.NavigateTo
import com.ixlalio.umc.utils.common.Logger
import com.ixlalio.umc.utils.ui.EdgeToEdgeHelper
import com.ixlalio.umca.App
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch
import network.NetworkViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ColigoMessagesActivity : GridChatActivity(), CheckStoragePermissionCallback {

    companion object {
        val TAG = ColigoMessagesActivity::class.simpleName
    }

    /**
     * Holds the chat room, message history and members that MessagesScreen reads; every chat
     * callback below feeds it.
     */
    private val viewModel: ChatMessagesListViewModel by viewModels()
    private val callBannerViewModel: CallBannerViewModel by viewModels()
    private val networkViewModel: NetworkViewModel by viewModels()
    /**
     * Set on each resume by setChatRoom; stays null if the room disappears, which also finishes
     * the activity.
     */
    private var chatRoom: ChatRoom? = null
    /**
     * Created in onCreate and kept so onDestroy can unsubscribe both callbacks and unregister the
     * same instance from the roster manager.
     */
    private var client: RosterGroupedClient? = null
    /**
     * The three launchers are assigned in onCreate, before the activity is started, as
     * registerForActivityResult requires; launching one before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pickMediaLauncher: ActivityResultLauncher<PickVisualMediaRequest>
    private lateinit var pickFileLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var cameraCaptureLauncher: ActivityResultLauncher<CameraCaptureRequest>

    // Error dialog state
    internal var errorDialogMessage: ErrorManager.Message? by mutableStateOf(null)

    // Alert dialog state
    internal var alertDialogRequest: AlertDialogController.DialogRequest? by mutableStateOf(null)

    /**
     * Inserts are accepted but ignored; only updates change presence.
     */
    private val itemsInsertCallback = DataClientInsertCallback { }

    /**
     * Filters roster updates down to users who are members of this chat, so presence changes for
     * other contacts never reach the view model.
     */
    private val itemsUpdateCallback = DataClientItemsUpdateCallback { items ->
        for (item in items) {
            if (item is RosterUser && getMembers().contains(item)) {
                viewModel.updatePresence(item)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.apply(this)
        // Started before setContentView; the coroutine lives for the activity but only does work
        // while resumed.
        lifecycleScope.launch {
            // observeChatDialogs runs only while the activity is resumed. It is cancelled on pause
            // and started again on each resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                observeChatDialogs(this@ColigoMessagesActivity)
            }
        }
        setContentView(R.layout.activity_chat_coligo)

        // Setup dialog overlay host
        findViewById<ComposeView>(R.id.dialog_overlay).setContent {
            AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
                when {
                    errorDialogMessage != null -> {
                        ErrorDialogHost()
                    }
                    alertDialogRequest != null -> {
                        AlertDialogHost()
                    }
                }
            }
        }

        // The roster client must be subscribed before it is registered, so the first updates the
        // roster manager sends already reach itemsUpdateCallback.
        val groupedClient = RosterGroupedClient().also { this.client = it }
        groupedClient.subscribe(itemsInsertCallback)
        groupedClient.subscribe(itemsUpdateCallback)
        grid.rosterManager.registerClient(groupedClient)

        pickMediaLauncher =
            registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                if (uri != null) {
                    lifecycleScope.launch { sendPickedUri(uri) }
                }
            }

        pickFileLauncher =
            registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                if (uri != null) {
                    lifecycleScope.launch { sendPickedFile(uri) }
                }
            }

        // The contract yields a null file when capture is cancelled; a file ending in "mp4" (any
        // case) is sent as video, anything else as an image.
        cameraCaptureLauncher =
            registerForActivityResult(CameraCaptureContract()) { file ->
                if (file == null) return@registerForActivityResult
                if (file.extension.equals("mp4", ignoreCase = true)) {
                    sendVideoMessage(file)
                } else {
                    sendImageMessage(file)
                }
            }
    }

    override fun onStart() {
        super.onStart()
        // Guarded because onStart can run repeatedly, and EventBus throws if the same subscriber
        // is registered twice. Registering here also delivers the sticky CallState at once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        val chatId = this.chatId
        val notificationHelper = App.obtainNotificationHelper(applicationContext)
        // Requires chatId to be set when the activity starts; a null throws here. Clears any
        // pending notification for this chat once it is visible.
        notificationHelper.cancelChatNotification(chatId!!)
    }

    override fun onResume() {
        Log.i(TAG, "onResume")
        super.onResume()

        // Runs before the content is set so the view model already has the room when
        // MessagesScreen composes; if the room is missing, finish() is requested and the screen is
        // still composed once.
        setChatRoom()

        // The Compose content is replaced on every resume, which rebuilds MessagesScreen with
        // fresh lambdas bound to this activity.
        findViewById<ComposeView>(R.id.compose_view).setContent() {
            MessagesScreen().MessagesScreenContent(
                networkViewModel = networkViewModel,
                activity = this,
                onSendMessage = { message -> sendMessage(message) },
                onGoBack = { finish() },
                loadChatHistory = { loadOlderMessages() }
            )
        }
    }

    /**
     * Mirrors onStart, so events arriving while the activity is stopped are not handled.
     */
    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        client?.run {
            unsubscribe(itemsUpdateCallback)
            unsubscribe(itemsInsertCallback)
            grid.rosterManager.unregisterClient(this)
        }
    }

    private fun setChatRoom() {
        // The provider's result is cast to ChatRoomList; any other type throws ClassCastException.
        // The room is matched by chatId.
        val chatRoomList: ChatRoomList = ChatRoomProvider.INSTANCE.get() as ChatRoomList
        chatRoom = chatRoomList.chatRooms.firstOrNull { it.chatId == chatId }
        chatRoom?.let {
            viewModel.setChatRoom(it)
        } ?: finish()
    }

    override fun onNetworkDisconnected() {
        Log.i(TAG, "onNetworkDisconnected")
    }

    public override fun chatOpened() {
        Log.i(TAG, "chatOpened() called")
    }

    public override fun chatClosed() {
        Log.i(TAG, "chatClosed")
    }

    public override fun chatAdded() {
        Log.i(TAG, "chatAdded")
    }

    /**
     * Called when this user is removed from the room; the toast and finish run on the UI thread
     * because the callback may come from another thread.
     */
    public override fun chatDeleted() {
        Log.i(TAG, "chatDeleted")
        runOnUiThread {
            Toast.makeText(this, R.string.mtrx_room_kicked_message, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    public override fun chatHistoryReceived(chatMessages: List<ChatMessage>?) {
        Log.i(TAG, "chatHistoryReceived")
        // A null history is ignored, leaving the current list in place; older pages go through
        // addOldMessages instead.
        chatMessages?.let { viewModel.setChatHistory(it) }
    }

    public override fun chatHistoryReceivedOlder(chatMessages: List<ChatMessage>?) {
        Log.i(TAG, "chatHistoryReceivedOlder")
        chatMessages?.let { viewModel.addOldMessages(it) }
    }

    public override fun chatHistoryReceivedError(errorMessage: String?) {
        Log.i(TAG, "chatHistoryReceivedError")
        Logger.e("chatHistoryReceivedError: $errorMessage")
        // Errors are always logged, but only a non-blank message is shown to the user as a toast.
        errorMessage?.takeIf { it.isNotBlank() }?.let {
            runOnUiThread { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        }
    }

    public override fun chatMessageAdded(chatMessage: ChatMessage?) {
        Log.i(TAG, "chatMessageAdded")
        chatMessage?.let {
            runOnUiThread {
                viewModel.addMessage(it)
            }
        }
    }

    public override fun chatMessageRemoved(chatMessage: ChatMessage?) {
        Log.i(TAG, "chatMessageRemoved")
        chatMessage?.let {
            runOnUiThread {
                viewModel.removeMessage(it)
            }
        }
    }

    /**
     * An updated message is passed to addMessage, the same call used for new messages.
     */
    public override fun chatMessageUpdated(chatMessage: ChatMessage?) {
        Log.i(TAG, "chatMessageUpdated")
        chatMessage?.let {
            runOnUiThread {
                viewModel.addMessage(it)
            }
        }
    }

    public override fun chatMessageStatusUpdated(chatMessage: ChatMessage?) {
        Log.i(TAG, "chatMessageStatusUpdated")
        chatMessage?.let { viewModel.updateMessage(it) }
    }

    public override fun connectionStateUpdate() {
        Log.i(TAG, "connectionStateUpdate")
    }

    public override fun onUploadStart() {
        Log.i(TAG, "onUploadStart")
    }

    public override fun onUploadEnd() {
        Log.i(TAG, "onUploadEnd")
    }

    public override fun chatMembersLoaded() {
        Log.i(TAG, "chatMembersLoaded")
        // members comes from the base activity and is only read here once the base class reports
        // it as loaded.
        viewModel.setChatMembers(members)
    }

    override fun checkStoragePermissionToDownloadMessage(message: ChatMessage) {
        // Each transfer stage passes the current message state to updateMessage, so the view model
        // reflects download progress, completion and failure. A null message is ignored.
        grid?.chatRoomManager?.downloadFile(message, object: ChatFileTransferCallback {
            override fun onSuccess(message: ChatMessage?, fileId: String?, file: File?) {
                message?.also { message-> viewModel.updateMessage(message) }
            }
            override fun onProgress(message: ChatMessage?, progress: Int) {
                message?.also { message-> viewModel.updateMessage(message) }
            }
            override fun onError(message: ChatMessage?, error: GridError?) {
                message?.also { message-> viewModel.updateMessage(message) }
            }
        })
    }

    override fun openImageViewerWithPermissionCheck(message: ChatMessage) {
        val file = grid.chatRoomManager.getFile(message)
        val intent = Intent()
        intent.action = "android.intent.action.VIEW"
        // FileProvider throws IllegalArgumentException if the file is outside the paths configured
        // for App.appAuthority. The read grant lets the external viewer open the content URI.
        val uri = FileProvider.getUriForFile(this, App.appAuthority, file)
        intent.setDataAndType(uri, "image/*")
        // Assigning flags replaces any flags already on the intent, then the read grant is added
        // on top; the same pattern repeats in the video and file viewers.
        intent.flags = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    override fun openVideoViewerWithPermissionCheck(message: ChatMessage) {
        val file = grid.chatRoomManager.getFile(message)
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val uri = FileProvider.getUriForFile(this, App.appAuthority, file)
        intent.setDataAndType(uri, "video/*")
        intent.flags = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    override fun openFileViewerWithPermissionCheck(message: ChatMessage){
        val file = grid.chatRoomManager.getFile(message)
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val uri = FileProvider.getUriForFile(this, App.appAuthority, file)
        // The MIME type comes from the message data, so the chosen viewer depends on what the
        // sender declared.
        intent.setDataAndType(uri, message.chatMessageData.type)
        intent.flags = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Unlike the image and video viewers, a missing handler here is logged instead of thrown.
        try {startActivity(intent)}
        catch (e: ActivityNotFoundException) { Logger.e("openFileViewer: $e") }
    }

    public override fun openFileChooser() {
        val mimeTypes = grid.fileStorageHelperInternal.supportedMimeTypes!!
        val array = if (mimeTypes.isEmpty()) arrayOf("*/*") else mimeTypes.toTypedArray()
        pickFileLauncher.launch(array)
    }

    override fun openPhotoPicker(type: ActivityResultContracts.PickVisualMedia.VisualMediaType) {
        pickMediaLauncher.launch(PickVisualMediaRequest(type))
    }

    override fun openCameraCapture(mode: CameraCaptureMode) {
        cameraCaptureLauncher.launch(
            CameraCaptureRequest(mode = mode, defaultLens = CameraLens.REAR)
        )
    }

    private fun sendMessage(message: String) {
        grid?.chatRoomManager?.sendMessage(message)
    }

    /**
     * onSuccess adds the sent message, and progress and errors update it in place; every callback
     * switches to the UI thread before touching the view model. The caption passed is empty.
     */
    internal fun sendImageMessage(image: File) {
        grid?.chatRoomManager?.sendImageMessage(image.absolutePath, "", object :
            ChatFileTransferCallback {
            override fun onSuccess(message: ChatMessage?, fileId: String?, file: File?) {
                message?.also {
                    runOnUiThread { viewModel.addMessage(it) }
                }
            }
            override fun onProgress(message: ChatMessage?, progress: Int) {
                message?.also {
                    runOnUiThread { viewModel.updateMessage(it) }
                }
            }
            override fun onError(message: ChatMessage?, error: GridError?) {
                Logger.e("sendImageMessage: $error")
                message?.also {
                    runOnUiThread { viewModel.updateMessage(it) }
                }
            }
        })
    }

    /**
     * Follows the same callback pattern as sendImageMessage, but for video files.
     */
    internal fun sendVideoMessage(video: File) {
        grid?.chatRoomManager?.sendVideoMessage(video.absolutePath, "", object :
            ChatFileTransferCallback {
            override fun onSuccess(message: ChatMessage?, fileId: String?, file: File?) {
                message?.also {
                    runOnUiThread { viewModel.addMessage(it) }
                }
            }
            override fun onProgress(message: ChatMessage?, progress: Int) {
                message?.also {
                    runOnUiThread { viewModel.updateMessage(it) }
                }
            }
            override fun onError(message: ChatMessage?, error: GridError?) {
                Logger.e("sendVideoMessage: $error")
                message?.also {
                    runOnUiThread { viewModel.updateMessage(it) }
                }
            }
        })
    }
    /**
     * When no original name is given, the display name is rebuilt from the stored file name by
     * getOriginalFileName.
     */
    internal fun sendFileMessage(file: File, originalName: String? = null) {
        val originalFileAlias = if (originalName.isNullOrBlank()) getOriginalFileName(file.name) else originalName
        grid?.chatRoomManager?.sendFileMessage(file.absolutePath, originalFileAlias, "", object :
            ChatFileTransferCallback {
            override fun onSuccess(message: ChatMessage?, fileId: String?, file: File?) {
                message?.also {
                    runOnUiThread { viewModel.addMessage(it) }
                }
            }
            override fun onProgress(message: ChatMessage?, progress: Int) {
                message?.also {
                    runOnUiThread { viewModel.updateMessage(it) }
                }
            }
            override fun onError(message: ChatMessage?, error: GridError?) {
                Logger.e("sendFileMessage: $error")
                message?.also {
                    runOnUiThread { viewModel.updateMessage(it) }
                }
            }
        })
    }

    /**
     * Drops the suffix after the last underscore and keeps the lowercased extension. Example:
     * "report_1234.PDF" has underscore at 6 and dot at 11, giving "report" and "pdf", so
     * "report.pdf". "notes.txt" (no underscore) is returned unchanged; "a_b" (no dot) gives "a".
     * An underscore or dot at index 0 is treated as absent.
     */
    fun getOriginalFileName(filename: String): String {
        val positionLastUnderscoreSep = filename.lastIndexOf("_")
        val positionLastExtensionSep = filename.lastIndexOf(".")
        val name = if(positionLastUnderscoreSep > 0) filename.substring(0, positionLastUnderscoreSep) else null
        val extension = if(positionLastExtensionSep > 0) filename.substring(positionLastExtensionSep+1).lowercase(Locale.getDefault()) else null
        if (name == null) return filename
        if (extension == null) return name
        return "$name.$extension"
    }

    private fun loadOlderMessages() {
        // The oldest loaded message, chatHistory[0], is the anchor for the next page; with an
        // empty history nothing is requested, and the first history arrives through
        // chatHistoryReceived instead.
        if (viewModel.chatHistory.isNotEmpty()) {
            grid?.chatRoomManager?.getOlderChatMessages(viewModel.chatHistory[0])
        }
    }

    // Event handling
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(callState: CallState) {
        // The event is sticky, so the latest call state arrives right after registering and the
        // banner is correct without waiting for a new event.
        callBannerViewModel.setOngoingCallBanner(callState)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(errorMessage: ErrorManager.Message?) {
        // Errors arriving while the activity is not resumed are dropped rather than queued. If
        // prepareError returns null, no dialog is shown.
        if (errorMessage != null && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            val message = ErrorManager.prepareError(this, errorMessage)
            if (message != null) {
                errorDialogMessage = message
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(gridError: GridError) {
        // Any GridError posted on the bus sends the user to the login screen, whatever the error
        // holds.
        NavigateTo.loginActivity(this)
    }

    // Error dialog management
    @Composable
    private fun ErrorDialogHost() {
        // Returns without drawing when the message was cleared between the overlay check and
        // composition.
        val dialog = errorDialogMessage ?: return
        val context = LocalContext.current
        
        // Keyed on the message, so the delayed dismissal restarts for each new error and is
        // cancelled when the dialog leaves composition.
        LaunchedEffect(dialog) {
            dismissErrorDialogAfterDelay(dialog)
        }

        // Extra info is appended after a localized details label only when it is non-empty; a null
        // errorMessage contributes nothing.
        val message = buildString {
            append(dialog.errorMessage ?: "")
            if (!dialog.extraInfo.isNullOrEmpty()) {
                append(context.getString(R.string.error_dialog_details))
                append(dialog.extraInfo)
            }
        }

        val callback = dialog.callback
        // A cancel button is shown only when a callback exists and is not single-button; without a
        // callback the dialog has OK only.
        val showNegative = callback?.isSingleButton?.not() ?: false

        // Confirm clears the state before running the callback, so a callback that posts a new
        // error can show it straight away.
        AppAlertDialog(
            title = dialog.errorLevel.getString(context),
            message = message,
            confirmText = stringResource(R.string.ok),
            onConfirm = {
                errorDialogMessage = null
                callback?.callBack()
            },
            dismissText = if (showNegative) stringResource(R.string.cancel) else null,
            onDismiss = if (showNegative) { { errorDialogMessage = null } } else null,
        )
    }

    // Alert dialog management
    @Composable
    private fun AlertDialogHost() {
        // Returns without drawing when the request was cleared between the overlay check and
        // composition.
        val request = alertDialogRequest ?: return
        val config = request.properties

        // A neutral button is wired only when its text is non-empty; otherwise onNeutral is null.
        val hasNeutralButton = !config.neutralButtonText.isNullOrEmpty()

        // Each button clears alertDialogRequest before running its callback. A null positive text
        // gives an empty confirm label, and a null message shows as empty.
        AppAlertDialog(
            title = config.title?.takeIf { it.isNotEmpty() },
            message = config.message ?: "",
            confirmText = config.positiveButtonText ?: "",
            onConfirm = {
                alertDialogRequest = null
                config.onPositiveCallback?.run()
            },
            dismissText = config.negativeButtonText,
            onDismiss = {
                alertDialogRequest = null
                config.onNegativeCallback?.run()
            },
            neutralText = config.neutralButtonText,
            onNeutral = if (hasNeutralButton) {
                {
                    // Cleared first, so the callback may set a new request that then shows.
                    alertDialogRequest = null
                    config.onNeutralCallback?.run()
                }
            } else null,
            onDismissRequest = {
                alertDialogRequest = null
            }
        )
    }
}
