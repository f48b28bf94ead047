/*
 * Runs the main grid screen. It ties a navigation host, three Compose overlays (bottom bar,
 * dialogs, bottom sheet) and the grid data clients to shared activity-scoped view models. The
 * roster, phonebook and chat clients are created and registered in onCreate and unregistered in
 * onDestroy. The call-log, alerter, reach and settings listeners and the EventBus subscription
 * exist only between onStart and onStop. Each grid callback moves to a lifecycleScope coroutine or
 * the UI thread and hands off to a job function. Two Compose state fields drive the dialogs, and
 * an error message takes precedence over an alert request.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.galvevik.vera.R
import com.galvevik.vera.databinding.ActivityMainColigoBinding
import com.galvevik.vera.grid.BLFCallStateListener
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.callhistory.CallLog
import com.galvevik.vera.grid.callhistory.CallLogListener
import com.galvevik.vera.grid.callhistory.CallLogProvider
import com.galvevik.vera.grid.callhistory.clients.CallHistory
import com.galvevik.vera.grid.channel.SettingsListener
import com.galvevik.vera.grid.chatroom.ChatRoom
import com.galvevik.vera.grid.chatroom.client.ChatRoomEntityCallback
import com.galvevik.vera.grid.chatroom.client.ChatRoomGroupedClient
import com.galvevik.vera.grid.data.DataClientDeleteCallback
import com.galvevik.vera.grid.data.DataClientInsertCallback
import com.galvevik.vera.grid.data.DataClientItemsUpdateCallback
import com.galvevik.vera.grid.data.DataClientUpdateCallback
import com.galvevik.vera.grid.data.DataProviderObtainingCallback
import com.galvevik.vera.grid.lifecycle.LifecycleCallback
import com.galvevik.vera.grid.model.alerter.AlerterCall
import com.galvevik.vera.grid.model.alerter.AlerterCallMeta
import com.galvevik.vera.grid.obtain.ObtainCallback
import com.galvevik.vera.grid.phonebook.clients.PhonebookGroupedClient
import com.galvevik.vera.grid.phonebook.local.LocalContact
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider
import com.galvevik.vera.grid.reach.ReachStatusUpdateListener
import com.galvevik.vera.grid.roster.RosterProvider
import com.galvevik.vera.grid.roster.clients.Roster
import com.galvevik.vera.grid.roster.clients.RosterGroupedClient
import com.galvevik.vera.grid.settings.SettingsState
import com.galvevik.vera.grid.settings.SettingsStateProvider
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.ixlalio.umc.calls.AlerterCallsManager
import com.ixlalio.umc.calls.CallState
import com.ixlalio.umc.calls.CallsUtils
import com.ixlalio.umc.grid.compose.ui.activities.ColigoSplashActivity.Companion.BUNDLE_TEL_URL_KEY
import com.ixlalio.umc.grid.compose.ui.components.AppAlertDialog
import com.ixlalio.umc.grid.compose.ui.components.BottomNavigationItemOnPress
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.AlertDialogController
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.ColigoSheetOverlayViewModel
import com.ixlalio.umc.grid.compose.viewmodel.ContactListViewModel
import com.ixlalio.umc.grid.compose.viewmodel.DataViewModel
import com.ixlalio.umc.grid.compose.viewmodel.MyProfileViewModel
import com.ixlalio.umc.grid.compose.viewmodel.NavBadgeViewModel
import com.ixlalio.umc.grid.compose.viewmodel.RecentViewModel
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.helper.NotificationHelper
import com.ixlalio.umc.umca.viewmodel.BottomNavigationViewModel
import com.ixlalio.umc.umca.viewmodel.BottomNavigationViewModel.Section
import com.ixlalio.umc.utils.ErrorManager
import com.ixlalio.umc.utils.NavigateTo
import com.ixlalio.umc.utils.common.managers.Permission
import com.ixlalio.umc.utils.ui.EdgeToEdgeHelper
import com.ixlalio.umca.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Main screen of the grid build: hosts nav_graph_coligo with the five tabs and the screens they open,
 * the bottom navigation with the missed-call and unread-chat badges, the main dialogs and the Shomi
 * sheet. It keeps the roster, phonebook, call log, device contacts and chats of the view models that
 * its fragments share up to date with the grid.
 */
class ColigoMainActivity : AppCompatGridActivity() {

    val tag: String = ColigoMainActivity::class.java.simpleName

    /**
     * Both are lateinit and set in onCreate, so showBottomNavigation, hideBottomNavigation and any
     * navigation before that throw UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityMainColigoBinding
    private lateinit var navController: NavController

    /**
     * Activity-scoped, so they survive configuration changes; the grid callbacks and lifecycle
     * methods below write into them, and the Compose content reads from them.
     */
    val bottomNavigationViewModel: BottomNavigationViewModel by viewModels()
    val contactListViewModel: ContactListViewModel by viewModels()
    val recentViewModel: RecentViewModel by viewModels()
    val dataViewModel: DataViewModel by viewModels()
    val profileViewModel: MyProfileViewModel by viewModels()
    val sheetOverlayViewModel: ColigoSheetOverlayViewModel by viewModels()
    val callBannerViewModel: CallBannerViewModel by viewModels()
    val navBadgeViewModel: NavBadgeViewModel by viewModels()

    /**
     * Compose state read by the dialog overlay: a non-null value shows a dialog and null closes
     * it. While errorDialogMessage is set, a pending alert request stays hidden until the error is
     * cleared.
     */
    var alertDialogRequest by mutableStateOf<AlertDialogController.DialogRequest?>(null)
    var errorDialogMessage by mutableStateOf<ErrorManager.Message?>(null)

    /**
     * The clients stay null until initClients runs in onCreate, so every use goes through a
     * null-safe call. localContactsProvider stays null for the whole activity if the contacts
     * permission was missing then.
     */
    var chatRoomGroupedClient: ChatRoomGroupedClient? = null
    private var rosterClient: RosterGroupedClient? = null
    private var phonebookClient: PhonebookGroupedClient? = null
    private var localContactsProvider: LocalContactsProvider? = null

    // -- grid callbacks, each handing on to its job --

    private val rosterInsertCallback = DataClientInsertCallback {
        // The client is read when the callback fires; if it is null nothing is launched. The job
        // runs on the IO dispatcher in lifecycleScope, so it is cancelled when the activity is
        // destroyed.
        rosterClient?.let { client -> lifecycleScope.launch(Dispatchers.IO) { insertRosterCallbackCoroutine(client, this@ColigoMainActivity) } }
    }
    private val rosterDeleteCallback = DataClientDeleteCallback {
        rosterClient?.let { client -> lifecycleScope.launch(Dispatchers.IO) { deleteRosterCallbackCoroutine(client, this@ColigoMainActivity) } }
    }
    /**
     * Unlike the other roster callbacks, this one launches on lifecycleScope's default main
     * dispatcher and passes the delivered items straight to updateRosterUsers.
     */
    private val rosterItemsCallback = DataClientItemsUpdateCallback { items ->
        lifecycleScope.launch { updateRosterUsers(items) }
    }
    private val phonebookInsertCallback = DataClientInsertCallback {
        phonebookClient?.let { client -> lifecycleScope.launch(Dispatchers.IO) { insertPhonebookCallbackCoroutine(client, this@ColigoMainActivity) } }
    }
    private val phonebookDeleteCallback = DataClientDeleteCallback {
        phonebookClient?.let { client -> lifecycleScope.launch(Dispatchers.IO) { deletePhonebookCallbackCoroutine(client, this@ColigoMainActivity) } }
    }
    /**
     * An update reloads the whole grouped phonebook from the client rather than applying only the
     * changed entry.
     */
    private val phonebookUpdateCallback = DataClientUpdateCallback {
        phonebookClient?.let { client -> lifecycleScope.launch(Dispatchers.IO) { updatePhonebookGrouped(client) } }
    }
    /**
     * The changed phonebook items are handled on IO, while the roster items above are handled on
     * the main dispatcher.
     */
    private val phonebookItemsCallback = DataClientItemsUpdateCallback { items ->
        lifecycleScope.launch(Dispatchers.IO) { updatePhonebookUsers(items) }
    }

    /**
     * A single instance, so onStop can unsubscribe the same object onStart subscribed. Every event
     * except an error goes to a job that receives this activity, and only updates also pass the
     * changed entry.
     */
    private val callLogListener = object : CallLogListener {
        override fun onCallLogList() = callLogListReloadJob(this@ColigoMainActivity)
        override fun onCallLogAdded(data: CallLog) = callLogAddedReloadJob(this@ColigoMainActivity)
        override fun onCallLogRemoved(data: CallLog) = callLogRemovedReloadJob(this@ColigoMainActivity)
        override fun onCallLogUpdated(data: CallLog) = callLogUpdatedJob(this@ColigoMainActivity, data)
        override fun onError() {
            Log.e(tag, "call log error")
        }
    }

    /**
     * runOnUiThread runs the badge refresh at once when already on the main thread and posts it
     * otherwise, so view-model and Compose state are only touched there.
     */
    private val chatInsertCallback = DataClientInsertCallback { runOnUiThread { refreshChatBadgeOnInsert(this) } }
    private val chatUpdateCallback = DataClientUpdateCallback { runOnUiThread { refreshChatBadgeOnUpdate(this) } }
    private val chatEntityCallback = object : ChatRoomEntityCallback {
        override fun onChatAdd(vararg chatRooms: ChatRoom) {
            runOnUiThread { refreshChatBadgeOnChatAdd(this@ColigoMainActivity) }
        }

        override fun onChatRemove(position: Int, chatRoom: ChatRoom) {
            runOnUiThread { refreshChatBadgeOnChatRemove(this@ColigoMainActivity) }
        }
    }

    /** Desk-phone and other alerter calls: presence shows the call while one runs and returns after. */
    private val blfCallStateListener = object : BLFCallStateListener {
        override fun callStateChanged(calls: HashMap<String, AlerterCall>?) {
            // A null or empty map is ignored. A non-empty map is shallow-copied before the IO
            // coroutine starts, so later changes to the caller's map do not reach
            // handleCallStateChanged.
            if (calls.isNullOrEmpty()) return
            lifecycleScope.launch(Dispatchers.IO) { handleCallStateChanged(this@ColigoMainActivity, HashMap(calls)) }
        }

        override fun callInfosChanged(alerterCallInfoHashMap: HashMap<String, AlerterCallMeta>?) {}

        override fun callEnded() {
            lifecycleScope.launch(Dispatchers.IO) {
                // The saved presence code is read on IO and falls back to "online" when none is
                // stored. The restore then runs on the main dispatcher as a child of the same
                // coroutine.
                val localPresenceCode = DataStoreManager.getString("my_presence_code_key", "online")
                launch(Dispatchers.Main) { presenceAfterCallEnded(this@ColigoMainActivity, localPresenceCode) }
            }
        }
    }

    /** Reach status overrides: the profile shows until when a timed one lasts. */
    private val reachStatusUpdateListener = object : ReachStatusUpdateListener {
        override fun onDeviceAndForwardOverrides() {}
        override fun onStatusAdded(status: String) {}
        override fun onStatusDeleted(status: String) {}
        override fun onStatusStart(activeStatus: String) {}
        override fun onStatusStop() {}
        override fun onUpdateOverrides() {
            // Each overrides update builds a fresh ReachStatusOverrideUpdate on IO; the other
            // reach events do nothing here.
            lifecycleScope.launch(Dispatchers.IO) { ReachStatusOverrideUpdate(this@ColigoMainActivity).update() }
        }
    }

    /** The signed-in user's grid settings: what the recents offer of Shomi, call recordings and transcripts. */
    private val settingsListener = object : SettingsListener {
        // Only delivered settings are used, and each delivery overwrites the recents flags; the
        // presence, job-title, avatar and subscription events are ignored here.
        override fun onSettingsReceived(settings: SettingsState) = applyShomiPermissions(settings)
        override fun onPresenceUpdated(available: Boolean) {}
        override fun onPresenceUpdateError(available: Boolean) {}
        override fun onJobTitleUpdated(jobTitle: String?) {}
        override fun onJobTitleUpdateError(oldJobTitle: String?) {}
        override fun onAvatarUpdated(url: String?) {}
        override fun onMSubChanged() {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before the layout is set; the bottom bar and sheet then add
        // navigationBarsPadding themselves so their content clears the system navigation bar.
        EdgeToEdgeHelper.apply(this)
        binding = ActivityMainColigoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The cast throws if nav_host_fragment is not a NavHostFragment. navController has to be
        // set before the back callback, the bottom bar and handleIntent use it.
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController
        // Passing the activity as lifecycle owner makes the callback active only while started and
        // removes it on destroy.
        onBackPressedDispatcher.addCallback(this, ColigoMainBackCallback(navController, this))

        // Both collectors run in lifecycleScope, so they stop when the activity is destroyed.
        lifecycleScope.launch { observeDialogFlows(this@ColigoMainActivity) }
        lifecycleScope.launch { SheetOverlayBinder(this@ColigoMainActivity, binding.sheetOverlay).bind() }

        binding.composeNavigation.setContent {
            // Each of the three ComposeViews gets its own content under the same theme, so the
            // bar, the dialogs and the sheet recompose independently.
            AppTheme(Brand.findBrandByBuildName("swyx")) {
                ColigoBottomNavigation(bottomNavigationViewModel, navController)
            }
        }
        // Reads both dialog fields, so it recomposes when either changes. The when picks the error
        // first, and it draws nothing when both are null.
        binding.dialogOverlay.setContent {
            AppTheme(Brand.findBrandByBuildName("swyx")) {
                when {
                    errorDialogMessage != null -> ErrorDialogHost()
                    alertDialogRequest != null -> AlertDialogHost()
                }
            }
        }
        binding.sheetOverlay.setContent {
            AppTheme(Brand.findBrandByBuildName("swyx")) {
                ShomiSheet()
            }
        }

        // Runs on every creation, including recreation after a configuration change, and onDestroy
        // undoes it. The alerter subscription is made here but has no matching call in onDestroy.
        initClients()
        AlerterCallsManager.subscribeBLFCallStateListener() // desk-phone calls become the app's calls on other devices
        // A recreated activity has already handled its launch intent, so only a first creation
        // acts on it; later intents arrive through onNewIntent.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new intent as well, so a later recreation does not
        // act on the old one.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Everything subscribed here is released in onStop, so grid events only arrive while the
     * activity is visible. Cached settings are applied at once rather than waiting for the next
     * callback. Saved call logs, device contacts and portal voicemails are reloaded on every
     * start, which covers what was missed while stopped.
     */
    override fun onStart() {
        super.onStart()
        // Registering delivers the sticky CallState too, so the call banner is current on start.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        grid.callLogManager.subscribe(callLogListener)
        grid.alerterManager.addblfCallStateListener(blfCallStateListener)
        grid.reachManager.subscribe(reachStatusUpdateListener)
        grid.settingsManager.subscribe(settingsListener)
        SettingsStateProvider.INSTANCE.settings?.let { applyShomiPermissions(it) }
        loadSavedCallLogs()
        lifecycleScope.launch(Dispatchers.IO) {
            // Skipped when the provider is null, which happens when the contacts permission was
            // missing at initClients.
            localContactsProvider?.let { LocalContactsLoader(it, this@ColigoMainActivity).run() }
        }
        dataViewModel.getPortalVoicemails()
    }

    override fun onResume() {
        super.onResume()
        // Both badges are recalculated on every resume, so counts changed elsewhere appear when
        // the user returns.
        RecentBadgeTask(this).run()
        calculateChatUnreadBadge()
    }

    /**
     * Reverses onStart. The four grid listeners and the EventBus subscription are released, so
     * call-state and error events posted while stopped are not delivered here.
     */
    override fun onStop() {
        super.onStop()
        grid.callLogManager.unsubscribe(callLogListener)
        grid.alerterManager.removeblfCallStateListener(blfCallStateListener)
        grid.reachManager.unsubscribe(reachStatusUpdateListener)
        grid.settingsManager.unsubscribe(settingsListener)
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    /**
     * The three grid clients are unregistered from their managers before super.onDestroy; the
     * roster client also drops its insert callback first.
     */
    override fun onDestroy() {
        rosterClient?.let {
            it.unsubscribe(rosterInsertCallback)
            grid.rosterManager.unregisterClient(it)
        }
        phonebookClient?.let { grid.phonebookManager.unregisterClient(it) }
        chatRoomGroupedClient?.let { grid.chatManager.unregisterClient(it) }
        super.onDestroy()
    }

    override fun onNetworkDisconnected() {
        Log.d(tag, "onNetworkDisconnected()")
    }

    /**
     * Creates the grid clients once per activity instance and subscribes each client's callbacks
     * before registering it with its manager. Chat callbacks are not attached here but through
     * subscribeChatCallbacks. The device-contacts provider exists only if the permission was
     * granted at this point.
     */
    private fun initClients() {
        rosterClient = RosterGroupedClient().also {
            it.subscribe(rosterInsertCallback)
            it.subscribe(rosterDeleteCallback)
            it.subscribe(rosterItemsCallback)
            grid.rosterManager.registerClient(it)
        }
        phonebookClient = PhonebookGroupedClient().also {
            it.subscribe(phonebookInsertCallback)
            it.subscribe(phonebookDeleteCallback)
            it.subscribe(phonebookUpdateCallback)
            it.subscribe(phonebookItemsCallback)
            grid.phonebookManager.registerClient(it)
        }
        chatRoomGroupedClient = ChatRoomGroupedClient().also { grid.chatManager.registerClient(it) }
        if (Permission.checkContactsPermission(this)) {
            localContactsProvider = LocalContactsProvider(this)
        }
    }

    fun showBottomNavigation() {
        // GONE also removes the bar from layout, so the content above it takes the freed space;
        // VISIBLE restores it.
        binding.composeNavigation.visibility = View.VISIBLE
    }

    fun hideBottomNavigation() {
        binding.composeNavigation.visibility = View.GONE
    }

    fun showShomiSheet() {
        // Only changes view-model state; ShomiSheet collects it and draws the sheet on the next
        // composition.
        sheetOverlayViewModel.setShowSheet(true)
    }

    /**
     * These two methods must be called as a pair. They use the same three callback objects, so
     * unsubscribing removes exactly what was added, and both do nothing before initClients.
     */
    fun subscribeChatCallbacks() {
        chatRoomGroupedClient?.let {
            it.subscribe(chatInsertCallback)
            it.subscribe(chatUpdateCallback)
            it.subscribe(chatEntityCallback)
        }
    }

    fun unsubscribeChatCallbacks() {
        chatRoomGroupedClient?.let {
            it.unsubscribe(chatInsertCallback)
            it.unsubscribe(chatUpdateCallback)
            it.unsubscribe(chatEntityCallback)
        }
    }

    /**
     * The view model is given the current chat client first, when there is one, and then computes
     * the unread count from it.
     */
    fun calculateChatUnreadBadge() {
        chatRoomGroupedClient?.let { navBadgeViewModel.setData(it) }
        navBadgeViewModel.calculateChatUnreadBadge(this)
    }

    /**
     * Passes four flags: whether the feature is on, and whether the user may start recordings,
     * listen to them and see transcriptions.
     */
    private fun applyShomiPermissions(settings: SettingsState) {
        dataViewModel.setShomiPermissions(settings.isShomiEnabled, settings.canSelfStartRecording(),
            settings.canSelfListenRecordings(), settings.canShowTranscription())
    }

    /** The call log as the grid has stored it goes to the recents. */
    fun loadSavedCallLogs() {
        // A null history or null call list leaves the recents unchanged; otherwise the calls are
        // copied into a list before being handed over.
        CallLogProvider.INSTANCE.obtain(object : DataProviderObtainingCallback<CallHistory> {
            override fun onSuccess(data: CallHistory?) {
                data?.calls?.let { dataViewModel.onCallLogsReceived(it.toList()) }
            }

            override fun onError(message: String?) {
                Log.e(tag, "loadSavedCallLogs: $message")
            }
        })
    }

    fun loadSavedRosterContacts() {
        // The roster, which may be null, goes to loadSavedRosterUsers on the main dispatcher.
        RosterProvider.INSTANCE.obtain(object : DataProviderObtainingCallback<Roster> {
            override fun onSuccess(data: Roster?) {
                lifecycleScope.launch { loadSavedRosterUsers(data) }
            }

            override fun onError(message: String?) {
                Log.e(tag, "loadSavedRosterContacts: $message")
            }
        })
    }

    fun loadLocalContacts() {
        // Does nothing when the provider was never created; each obtained list is processed on IO
        // by obtainJob.
        localContactsProvider?.obtain(ObtainCallback<LocalContact> { list ->
            lifecycleScope.launch(Dispatchers.IO) { obtainJob(this@ColigoMainActivity, list) }
        })
    }

    fun initLocalContactsProvider() {
        // Contacts load only after initialization succeeds; a failed initialization and shutdown
        // are both ignored.
        localContactsProvider?.initialize(object : LifecycleCallback<Void> {
            override fun onInitialized(status: Boolean, vararg data: Void) {
                if (status) loadLocalContacts()
            }

            override fun onShutdown(status: Boolean, vararg data: Void) {}
        })
    }

    /**
     * A tel: number opens the dialpad with it, a missed-call notification opens the recents, its
     * call-back action calls the number back, and a chat notification opens its chat.
     */
    private fun handleIntent(intent: Intent?) {
        // An intent with no extras is ignored. The tel, call-back and chat checks are independent,
        // so one intent can, for example, open the dialpad and a chat.
        val extras = intent?.extras ?: return
        val number = extras.getString(BUNDLE_TEL_URL_KEY)
        if (!number.isNullOrEmpty()) {
            // The number reaches the dialpad destination under the "number" key.
            bottomNavigationViewModel.navigateToSectionSection(Section.DIALPAD, navController, bundleOf("number" to number))
        }
        val callBackNumber = extras.getString(NotificationHelper.BUNDLE_NOTIFICATION_CALL_BACK_NUMBER)
        // A call-back number takes priority over the missed-call flag. Its notification is
        // cancelled by the id sent with it, and then the number is dialled, so the recents tab is
        // not opened.
        if (!callBackNumber.isNullOrEmpty()) {
            App.obtainNotificationHelper(this)
                .cancelMissedCallNotification(extras.getInt(NotificationHelper.BUNDLE_NOTIFICATION_CALL_BACK_ID))
            CallsUtils.makeCall(null, callBackNumber, null, false, false, null)
        } else if (extras.getBoolean(NotificationHelper.MISSED_CALL_NOTIF_INTENT)) {
            bottomNavigationViewModel.navigateToSectionSection(Section.RECENTS, navController, null)
        }
        val chatId = extras.getString(CHAT_ID_KEY)
        // A chat id opens that chat in ColigoMessagesActivity and cancels its notification. Only
        // without an id does the group flag switch to the chats tab, and only the key's presence
        // is checked, not its value.
        if (!chatId.isNullOrEmpty()) {
            App.obtainNotificationHelper(this).cancelChatNotification(chatId)
            startActivity(Intent(this, ColigoMessagesActivity::class.java).putExtras(bundleOf(CHAT_ID_KEY to chatId)))
        } else if (extras.containsKey(NotificationHelper.CHAT_GROUP_NOTIF_INTENT)) {
            bottomNavigationViewModel.navigateToSectionSection(Section.CHATS, navController, null)
        }
    }

    // -- EventBus hooks --

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(state: CallState?) {
        // The delivered state may be null and is passed on unchanged; the refresh runs on IO so
        // the main thread is not held.
        lifecycleScope.launch(Dispatchers.IO) { CallStateRefresher(state, this@ColigoMainActivity).run() }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(errorMessage: ErrorManager.Message?) {
        if (errorMessage == null) return
        // Messages that prepareError returns as null are dropped. A prepared message replaces any
        // error already showing, and LaunchedEffect then restarts for it.
        ErrorManager.prepareError(this, errorMessage)?.let { prepared -> errorDialogMessage = prepared }
    }

    // -- Compose content --

    @Composable
    private fun ErrorDialogHost() {
        // Returns without drawing if the message was cleared before this composition.
        val msg = errorDialogMessage ?: return
        val context = LocalContext.current
        // Keyed on the message, so a new error cancels the previous autoDismissErrorDialog run and
        // starts a new one.
        LaunchedEffect(msg) { autoDismissErrorDialog(this@ColigoMainActivity, msg) }
        // For example, errorMessage "Failed" with extraInfo "503" gives "Failed", then the details
        // string, then "503"; a null errorMessage adds nothing.
        val messageText = buildString {
            append(msg.errorMessage ?: "")
            if (!msg.extraInfo.isNullOrEmpty()) {
                append(context.getString(R.string.error_dialog_details))
                append(msg.extraInfo)
            }
        }
        // Without a callback only the OK button is shown.
        val isSingleButton = msg.callback == null || msg.callback.isSingleButton
        // Confirm reads the callback before clearing the state, so the dialog is already closing
        // when the callback runs.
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
        // Every button and an outside dismissal clear the request before running their callback.
        // An empty title is passed as null, a missing message or positive text becomes empty, and
        // the neutral handler exists only for non-empty neutral text.
        val request = alertDialogRequest ?: return
        val props = request.properties
        AppAlertDialog(
            title = props.title?.takeIf { it.isNotEmpty() },
            message = props.message ?: "",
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
                    alertDialogRequest = null
                    props.onNeutralCallback?.run()
                }
            } else null,
            onDismissRequest = { alertDialogRequest = null },
        )
    }

    /** The Shomi sheet: a tap outside closes it, its button opens the Shomi assistant. */
    @Composable
    private fun ShomiSheet() {
        // Collected as Compose state, so setShowSheet from any caller shows or hides the sheet.
        val showSheet by sheetOverlayViewModel.showSheet.collectAsState()
        if (!showSheet) return
        val close = { sheetOverlayViewModel.setShowSheet(false) }
        // The clickable backdrop fills the screen and the Column has no click handler of its own,
        // so a tap anywhere except the button closes the sheet.
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).clickable { close() },
            contentAlignment = Alignment.BottomCenter,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().background(AppTheme.colors.surface.base.value.toColor())
                    .navigationBarsPadding().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The button closes the sheet before opening the chat activity, so the sheet is
                // gone on return.
                Button(onClick = {
                    close()
                    NavigateTo.shomiChatActivity(this@ColigoMainActivity, null)
                }) { Text(stringResource(R.string.shomi)) }
            }
        }
    }

    companion object {
        /**
         * The extra key that handleIntent reads for a chat id and puts on the messages activity
         * intent.
         */
        const val CHAT_ID_KEY = "chat_id"
    }
}

/**
 * Ties a section to the drawable and string resource ids of its tab.
 */
private class BottomNavigationTab(val section: Section, val icon: Int, val label: Int)

/**
 * List order is the left-to-right order of the tabs in the bar.
 */
private val bottomNavigationTabs = listOf(
    BottomNavigationTab(Section.CONTACTS, R.drawable.bnb_icon_user, R.string.contacts),
    BottomNavigationTab(Section.RECENTS, R.drawable.bnb_icon_recent, R.string.recents),
    BottomNavigationTab(Section.PROFILE, R.drawable.bnb_icon_settings, R.string.nickel_tour_profile),
    BottomNavigationTab(Section.CHATS, R.drawable.notification_chat_icon, R.string.notification_channel_messages),
    BottomNavigationTab(Section.DIALPAD, R.drawable.call_icon_modal, R.string.phone),
)

/**
 * The five tabs; the current one comes from the view model, which each tab screen updates when it
 * resumes. Missed calls and unread chats show as badges.
 */
@Composable
private fun ColigoBottomNavigation(viewModel: BottomNavigationViewModel, navController: NavController) {
    /**
     * The three flows are collected as state, so a section change or a new badge count recomposes
     * the bar.
     */
    val currentSection by viewModel.currentSection.collectAsState()
    val recentBadge by viewModel.recentBadge.collectAsState()
    val chatBadge by viewModel.chatBadge.collectAsState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.surface.base.value.toColor())
            .navigationBarsPadding()
    ) {
        Divider(color = AppTheme.colors.neutral.color100.value.toColor())
        Row(modifier = Modifier.fillMaxWidth().height(56.dp)) {
            bottomNavigationTabs.forEach { tab ->
                val color = if (tab.section == currentSection) {
                    AppTheme.colors.brand.color600.value.toColor()
                } else {
                    AppTheme.colors.neutral.color600.value.toColor()
                }
                // Only recents and chats carry badges. The other tabs use 0, and a badge is drawn
                // only above zero.
                val badge = when (tab.section) {
                    Section.RECENTS -> recentBadge
                    Section.CHATS -> chatBadge
                    else -> 0
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 6.dp)
                        .pointerInput(tab.section) {
                            // Keyed on the section, so the gesture handler restarts if the tab in
                            // this slot changes. onPress is called when the press begins, not on
                            // release.
                            detectTapGestures(onPress = BottomNavigationItemOnPress(viewModel, tab.section, navController))
                        },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box {
                        Icon(painter = painterResource(tab.icon), contentDescription = null, tint = color, modifier = Modifier.size(24.dp))
                        if (badge > 0) {
                            // The count is shown as given, with no upper cap, in a circle at the
                            // icon's top end.
                            Text(
                                text = badge.toString(),
                                color = AppTheme.colors.neutral.color50.value.toColor(),
                                fontSize = 10.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .background(AppTheme.colors.system.colorError.main.value.toColor(), CircleShape)
                                    .padding(horizontal = 4.dp)
                            )
                        }
                    }
                    Text(text = stringResource(tab.label), color = color, fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}

/** The end of a timed reach status override, for the profile tab. */
internal fun reachStatusOverrideExpireTimeUpdate(activity: ColigoMainActivity, expireTime: String?) {
    // Written directly into the profile view model's state, and null is stored as is.
    activity.profileViewModel.statusOverrideExpireTime.value = expireTime
}
