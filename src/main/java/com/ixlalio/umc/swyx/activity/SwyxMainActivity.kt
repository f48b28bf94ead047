/*
 * Main activity of the swyx build. It hosts the navigation graph in a NavHostFragment and draws
 * the Compose bottom navigation and the shared error and alert dialogs. It also shows a first-run
 * tour overlay until the tour has been finished once. Data arrives from several sources: a profile
 * flow reloads caller ID, profile and forwarding; a lifecycle loop polls colleague presence every
 * 5 s while started; EventBus delivers call state, phone registration, errors and grid errors
 * while started; and the grid's chat listener reports the chat user id. handleIntent routes launch
 * and new intents to the dialpad, a chat, the chats tab or the contacts tab.
 */
package com.ixlalio.umc.swyx.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.galvevik.vera.R
import com.galvevik.vera.databinding.ActivityMainSwyxBinding
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.chatroom.ChatListener
import com.galvevik.vera.grid.chatroom.ChatListenerAdapter
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.swyx.SwyxUserProfileManager
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.ixlalio.umc.calls.CallState
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMessagesActivity
import com.ixlalio.umc.grid.compose.ui.components.AppAlertDialog
import com.ixlalio.umc.grid.compose.ui.components.BottomNavigationItemOnPress
import com.ixlalio.umc.grid.compose.ui.components.SwyxInputBlockerWrapper
import com.ixlalio.umc.grid.compose.ui.components.SwyxNickelTourOverlay
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.AlertDialogController
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.helper.NotificationHelper
import com.ixlalio.umc.swyx.activity.SwyxSplashActivity.Companion.BUNDLE_TEL_URL_KEY
import com.ixlalio.umc.swyx.chat.stepping_stone.SteppingStoneHelper
import com.ixlalio.umc.swyx.viewmodel.SwyxCallerIDViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxContactListViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxForwardingViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxProfileViewModel
import com.ixlalio.umc.umca.viewmodel.BottomNavigationViewModel
import com.ixlalio.umc.umca.viewmodel.BottomNavigationViewModel.Section
import com.ixlalio.umc.utils.ErrorManager
import com.ixlalio.umc.utils.NavigateTo
import com.ixlalio.umc.utils.common.managers.Permission
import com.ixlalio.umc.utils.ui.EdgeToEdgeHelper
import com.ixlalio.umca.App
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import java.util.concurrent.Executors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Main screen of the swyx build: hosts the navigation graph (nav_graph_swyx) with the five tabs and
 * the screens they open, the bottom navigation, the first-run tour and the main dialogs. It keeps
 * the grid (chat) connection going through the stepping stone token.
 */
class SwyxMainActivity : AppCompatGridActivity() {

    val tag: String = SwyxMainActivity::class.java.simpleName

    private lateinit var binding: ActivityMainSwyxBinding
    private lateinit var navController: NavController
    private lateinit var prefs: SharedPreferences

    val bottomNavigationViewModel: BottomNavigationViewModel by viewModels()
    private val contactListViewModel: SwyxContactListViewModel by viewModels()
    private val callBannerViewModel: CallBannerViewModel by viewModels()
    private val profileViewModel: SwyxProfileViewModel by viewModels()
    private val callerIDViewModel: SwyxCallerIDViewModel by viewModels()
    private val forwardingViewModel: SwyxForwardingViewModel by viewModels()

    /**
     * Setting either value shows its dialog through the Compose content, and the dialogs clear
     * them when closed; a pending error takes precedence over an alert.
     */
    var alertDialogRequest by mutableStateOf<AlertDialogController.DialogRequest?>(null)
    var errorDialogMessage by mutableStateOf<ErrorManager.Message?>(null)

    /**
     * Compose state, so finishing the tour removes the overlay content on the next recomposition.
     */
    private var showTour by mutableStateOf(false)

    /**
     * The grid reports the chat user id once the chat channel is joined; it is then stored on the
     * swyx server, which connects the grid again.
     */
    private val chatListener: ChatListener = object : ChatListenerAdapter() {
        // Runs the update in lifecycleScope, so it is cancelled if the activity is destroyed
        // first.
        override fun onChatUserIdUpdated(newChatUserId: String) {
            lifecycleScope.launch {
                ChatUserIdUpdater(newChatUserId, this@SwyxMainActivity).run()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before the layout is set, so the content is laid out edge to edge from the
        // start.
        EdgeToEdgeHelper.apply(this)
        // The tour-done flag is stored in this file under NICKEL_TOUR_DONE_KEY.
        prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

        binding = ActivityMainSwyxBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController
        // Back presses go through BackPressCallback, which receives the nav controller and this
        // activity.
        onBackPressedDispatcher.addCallback(this, BackPressCallback(navController, this))

        // Started in lifecycleScope, so collecting the dialog requests stops when the activity is
        // destroyed.
        MainDialogCollectors(this).collectDialogs(lifecycleScope)
        // The profile tab reads the stored profile and fetches it only when the network comes back,
        // so a new sign-in fetches it here once.
        lifecycleScope.launch {
            // Each emitted profile triggers all three loads, so caller ID, profile and forwarding
            // are refreshed together.
            SwyxUserProfileManager.getUserProfile(App.appContext).collect { profile ->
                callerIDViewModel.load(profile)
                profileViewModel.fetchProfile(profile)
                forwardingViewModel.getForwardingConfiguration()
            }
        }
        // The tabs and the contact details read the colleagues' presence from the shared contact list.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the loop on stop and restarts it on each start, so
            // presence is polled every PRESENCE_REFRESH_MS (5 s) only while the activity is
            // started.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    contactListViewModel.fetchPresenceState()
                    delay(PRESENCE_REFRESH_MS)
                }
            }
        }
        // Paired with unsubscribe in onDestroy, so the listener lives as long as the activity.
        grid.chatManager.subscribe(chatListener)

        binding.composeNavigation.setContent {
            AppTheme(Brand.findBrandByBuildName("swyx")) {
                val systemUiController = rememberSystemUiController()
                val statusBarColor = AppTheme.colors.surface.base.value.toColor()
                val isDark = AppTheme.isDark
                // Applies the status bar colour and icon contrast again whenever the theme surface
                // colour or dark mode changes.
                LaunchedEffect(statusBarColor, isDark) {
                    applyStatusBarColor(systemUiController, statusBarColor, isDark)
                }
                SwyxBottomNavigation(bottomNavigationViewModel, navController)
                // At most one dialog is shown at a time; if both are set, the error dialog is
                // shown first.
                when {
                    errorDialogMessage != null -> ErrorDialogHost()
                    alertDialogRequest != null -> AlertDialogHost()
                }
            }
        }

        // A missing key counts as not done, so the tour shows on the first run until finishTour
        // stores true.
        showTour = !prefs.getBoolean(NICKEL_TOUR_DONE_KEY, false)
        // When the tour is done, the overlay view is hidden outright and takes no touches.
        binding.nickelTourOverlay.visibility = if (showTour) View.VISIBLE else View.GONE
        binding.nickelTourOverlay.setContent {
            if (showTour) {
                SwyxNickelTourOverlay(showOverlay = true, onTourFinished = { finishTour() }) {
                    // Taps on the screens under the tour are swallowed until it is finished.
                    SwyxInputBlockerWrapper(blockInput = true) {}
                }
            }
        }

        // After recreation the launch intent was already handled, so it is not replayed.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest intent for later reads.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Registering here and unregistering in onStop limit EventBus delivery to the started state;
     * the isRegistered check avoids EventBus's error on a second registration.
     */
    override fun onStart() {
        super.onStart()
        // Registering delivers the sticky CallState too, so the call banner is current on start.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        // Recounts the missed call notifications on every resume to keep the recents badge
        // current.
        bottomNavigationViewModel.updateMissedCallNotificationsCount(this)
        // When the recents tab is the current section, its missed-call notifications are cleared
        // on resume.
        if (bottomNavigationViewModel.currentSection.value == Section.RECENTS) {
            App.obtainNotificationHelper(this).cancelAllMissedCallNotifications()
        }
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        grid.chatManager.unsubscribe(chatListener)
        super.onDestroy()
    }

    override fun onNetworkDisconnected() {
        Log.d(tag, "onNetworkDisconnected()")
    }

    /**
     * Fragments call these two; the settings pages hide the bar in their onStart.
     */
    fun showBottomNavigation() {
        binding.composeNavigation.visibility = View.VISIBLE
    }

    fun hideBottomNavigation() {
        binding.composeNavigation.visibility = View.GONE
    }

    /**
     * Loads the device contacts into the shared contact list; nothing happens without the contacts
     * permission.
     */
    fun checkLocalContacts() {
        if (Permission.checkContactsPermission(this)) {
            contactListViewModel.loadLocalContacts(this)
        }
    }

    /**
     * Gets a stepping stone token for the current swyx session and connects the grid with it. The
     * token request blocks, so it runs on its own thread.
     */
    fun connectGrid() {
        // Without a stored swyx access token, no stepping stone token can be requested, so the
        // grid is not connected.
        val accessToken = SessionManager(App.appContext).getAccessToken()?.accessToken
        if (accessToken.isNullOrBlank()) {
            Log.d(tag, "connectGrid: no swyx access token")
            return
        }
        // Each call gets its own executor, shut down in finally once the request returns or
        // throws, so its thread ends after this single task.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                SteppingStoneHelper.getSteppingStoneToken(
                    accessToken,
                    SteppingStoneTokenCallback(this, "connectGrid")
                )
            } finally {
                executor.shutdown()
            }
        }
    }

    private fun finishTour() {
        // Stores the done flag first, then clears the Compose flag and hides the overlay view.
        prefs.edit().putBoolean(NICKEL_TOUR_DONE_KEY, true).apply()
        showTour = false
        binding.nickelTourOverlay.visibility = View.GONE
    }

    /**
     * A tel: number opens the dialpad with it, a chat notification opens its chat, the chat
     * group notification opens the chats tab, and the in-call screen's transfer and add-call
     * buttons open the contacts tab.
     */
    private fun handleIntent(intent: Intent?) {
        // An intent without extras needs no routing.
        val extras = intent?.extras ?: return
        val number = extras.getString(BUNDLE_TEL_URL_KEY)
        // The checks run one after another, so one intent carrying both a number and a chat id
        // acts on both. A chat id and the group flag are exclusive, though: with both present,
        // only the chat opens.
        if (!number.isNullOrEmpty()) {
            Log.d(tag, "Open dialpad with a tel: number")
            bottomNavigationViewModel.navigateToSectionSection(
                Section.DIALPAD,
                navController,
                bundleOf("number" to number)
            )
        }
        val chatId = extras.getString(CHAT_ID_KEY)
        if (!chatId.isNullOrEmpty()) {
            // Clears that chat's notification before opening its messages screen, passing the same
            // chat id along.
            App.obtainNotificationHelper(this).cancelChatNotification(chatId)
            val chatIntent = Intent(this, ColigoMessagesActivity::class.java)
            chatIntent.putExtras(bundleOf(CHAT_ID_KEY to chatId))
            startActivity(chatIntent)
        } else if (extras.containsKey(NotificationHelper.CHAT_GROUP_NOTIF_INTENT)) {
            bottomNavigationViewModel.navigateToSectionSection(Section.CHATS, navController, null)
        }
        // Only the exact contacts target value switches to the contacts tab; any other value is
        // ignored.
        if (extras.getString(NavigateTo.TARGET_FRAGMENT) == NavigateTo.CONTACTS_DISPLAY_NAME) {
            bottomNavigationViewModel.navigateToSectionSection(Section.CONTACTS, navController, null)
        }
    }

    // -- EventBus hooks ---

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(state: CallState?) {
        // Sticky, so the latest posted CallState reaches the banner when the activity registers in
        // onStart, even if it was posted while the activity was stopped.
        callBannerViewModel.setOngoingCallBanner(state)
    }

    /**
     * Registration status of the softphone: 1 means registered, 2 and 99 unregistered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(phoneStatus: Integer) {
        // Subscribes to the boxed java.lang.Integer so it matches posted integers;
        // PhoneStatusHandler receives the unboxed value.
        PhoneStatusHandler(phoneStatus.toInt()).run()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(errorMessage: ErrorManager.Message?) {
        if (errorMessage == null) return
        // When prepareError returns null, no dialog is shown.
        ErrorManager.prepareError(this, errorMessage)?.let { prepared -> errorDialogMessage = prepared }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(gridError: GridError?) {
        // Grid errors are only logged.
        Log.d(tag, "Grid error: ${gridError?.getErrorMessage()}")
    }

    // -- Compose content ---

    @Composable
    private fun ErrorDialogHost() {
        // Returns without drawing once the error has been cleared.
        val msg = errorDialogMessage ?: return
        val context = LocalContext.current
        // Keyed on the message, so a new error restarts the auto-dismiss, while recomposing with
        // the same error does not.
        LaunchedEffect(msg) {
            ErrorDialogAutoDismiss(msg, this@SwyxMainActivity).run()
        }
        // For example, message "X" with extraInfo "Y" becomes "X", the details label, then "Y";
        // without extraInfo it is just "X".
        val messageText = buildString {
            append(msg.errorMessage ?: "")
            if (!msg.extraInfo.isNullOrEmpty()) {
                append(context.getString(R.string.error_dialog_details))
                append(msg.extraInfo)
            }
        }
        // Without a callback only the OK button is shown.
        val isSingleButton = msg.callback == null || msg.callback.isSingleButton
        // Outside taps do not close it. OK clears the state before running the callback, so a
        // callback that posts a new error gets its dialog shown.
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
        // Each button clears the request before running its callback, so a callback can open the
        // next dialog.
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
                    // The neutral button gets a handler only when it has text.
                    alertDialogRequest = null
                    props.onNeutralCallback?.run()
                }
            } else null,
            onDismissRequest = { alertDialogRequest = null },
        )
    }

    companion object {
        private const val PREFERENCES_NAME = "com.ixlalio.umca"
        private const val NICKEL_TOUR_DONE_KEY = "swyx_nickel_tour_done"
        const val CHAT_ID_KEY = "chat_id"
        /**
         * Presence poll interval, 5 000 ms.
         */
        private const val PRESENCE_REFRESH_MS = 5_000L
    }
}

/**
 * Pairs a section with its icon and label resources.
 */
private class BottomNavigationTab(val section: Section, val icon: Int, val label: Int)

/**
 * The tabs appear on screen in the order of this list.
 */
private val bottomNavigationTabs = listOf(
    BottomNavigationTab(Section.CONTACTS, R.drawable.bnb_icon_user, R.string.contacts),
    BottomNavigationTab(Section.RECENTS, R.drawable.bnb_icon_recent, R.string.recents),
    BottomNavigationTab(Section.PROFILE, R.drawable.bnb_icon_settings, R.string.nickel_tour_profile),
    BottomNavigationTab(Section.CHATS, R.drawable.notification_chat_icon, R.string.notification_channel_messages),
    BottomNavigationTab(Section.DIALPAD, R.drawable.call_icon_modal, R.string.phone),
)

/**
 * The five tabs; the current one is taken from the view model, which each tab screen updates when
 * it resumes. Missed calls and unread chats show as badges.
 */
@Composable
private fun SwyxBottomNavigation(viewModel: BottomNavigationViewModel, navController: NavController) {
    /**
     * The current section and both badge counts are collected as state, so the bar recomposes when
     * any of them changes.
     */
    val currentSection by viewModel.currentSection.collectAsState()
    val recentBadge by viewModel.recentBadge.collectAsState()
    val chatBadge by viewModel.chatBadge.collectAsState()
    val background = AppTheme.colors.surface.base.value.toColor()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .navigationBarsPadding()
    ) {
        Divider(color = AppTheme.colors.neutral.color100.value.toColor())
        // A 56 dp row; each tab takes an equal share through weight 1.
        Row(modifier = Modifier.fillMaxWidth().height(56.dp)) {
            bottomNavigationTabs.forEach { tab ->
                val selected = tab.section == currentSection
                val color = if (selected) {
                    AppTheme.colors.brand.color600.value.toColor()
                } else {
                    AppTheme.colors.neutral.color600.value.toColor()
                }
                // Only recents and chats carry badges; the other tabs get 0 and show none.
                val badge = when (tab.section) {
                    Section.RECENTS -> recentBadge
                    Section.CHATS -> chatBadge
                    else -> 0
                }
                // pointerInput is keyed on the section, so the press handler is rebuilt if a tab's
                // section changes; BottomNavigationItemOnPress handles the press.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 6.dp)
                        .pointerInput(tab.section) {
                            detectTapGestures(
                                onPress = BottomNavigationItemOnPress(viewModel, tab.section, navController)
                            )
                        },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box {
                        Icon(
                            painter = painterResource(tab.icon),
                            contentDescription = null,
                            tint = color,
                            modifier = Modifier.size(24.dp)
                        )
                        // Counts of 0 or less hide the badge; for example, 3 missed calls shows
                        // "3" in an error-coloured circle at the icon's top end.
                        if (badge > 0) {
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
                    // maxLines 1 keeps long labels from growing past the 56 dp bar.
                    Text(text = stringResource(tab.label), color = color, fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}
