/*
 * Runs sign-in: a Compose navigation graph hosts the login, server settings and developer menu
 * screens, typed credentials live in LoginViewModel LiveData, and a login click connects the grid
 * connection manager and then runs the view model's two other logins. While started, the activity
 * is subscribed to the grid connection and installation managers, whose callbacks save the
 * username, report errors or, on an installation join, pick the SIM linking wizard, the main
 * activity or a missing subscription dialog. Dialogs share one activeDialog state rendered by
 * LoginDialogHost, so at most one shows. Every launch of the main activity goes through
 * startMainActivity, which starts it once.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.ixlalio.umc.grid.compose.ui.screens.LoginScreen
import com.ixlalio.umc.grid.compose.ui.screens.login.DevSettingScreen
import com.ixlalio.umc.grid.compose.ui.screens.login.ServerSettingsScreen
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.helper.HawkDetectionHelper
import com.galvevik.vera.grid.sip.SIPListener
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel
import com.ixlalio.umc.utils.ui.EdgeToEdgeHelper
import com.ixlalio.umca.App
import com.ixlalio.umca.compose.theme.VeraTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.NetworkViewModel
import android.content.Context
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import com.galvevik.vera.grid.mapper.UmcInstallationMapper
import com.galvevik.vera.grid.settings.SettingsStateProvider
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.ixlalio.umc.calls.PhoneControls
import com.ixlalio.umc.grid.compose.ui.screens.SimWizardPage1
import com.ixlalio.umc.grid.compose.ui.screens.SimWizardPage2
import com.ixlalio.umc.services.InitializationService
import com.ixlalio.umc.utils.CallControlUIHelper
import com.ixlalio.umc.utils.LinkingUtils
import org.greenrobot.eventbus.EventBus
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.components.FullTopColoredInfoBannerBox
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.TextButton
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import com.ixlalio.umc.grid.compose.ui.components.LogoAndCompanyName
import com.ixlalio.umc.grid.compose.ui.components.NoRippleInteractionSource
import com.ixlalio.umc.grid.compose.ui.components.TermsAndConditions
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.MutableLiveData
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.ui.text.font.FontWeight
import android.provider.Settings
import com.ixlalio.umc.grid.compose.ui.components.AppAlertDialog
import com.ixlalio.umc.utils.common.managers.Permission
import android.Manifest
import android.util.Log
import androidx.compose.ui.graphics.Color
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.notification.ChatNotificationSettings
import com.ixlalio.umc.android_auto.utils.AutoEventManager
import com.ixlalio.umc.android_auto.utils.AutoMessageEvent
import com.ixlalio.umc.utils.common.Logger
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import com.ixlalio.umc.grid.compose.ui.screens.LinkSimCardWizardPage
import com.ixlalio.umc.grid.compose.ui.screens.SimWizardPage3
import com.ixlalio.umc.grid.compose.ui.screens.showConflictScreen
import com.ixlalio.umc.grid.compose.ui.screens.startWizardFromBeginning
import com.ixlalio.umc.helper.FlavorHelper

/**
 * The activity registers itself with grid.connectionManager and grid.installationManager in
 * onStart and unregisters in onStop, so the subscriptions that feed the listener overrides near
 * the end of the class last only from onStart to onStop.
 */
class ColigoLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {

    /**
     * The companion helpers take the activity as a parameter instead of using this, so they reach
     * its fields, such as viewModel and isAuthError, through that argument.
     */
    companion object {
        /**
         * Key of the last username in the MyPrefs file. onCreate reads it to prefill the field,
         * and onConnected writes the literal "user_email", which is the same key.
         */
        const val USER_EMAIL = "user_email"
        private const val OPERATOR_RESET_PASSWORD_URL = "https://operator.provider.example/site/resetpasswordform"
        /**
         * Log tag built from the class's simple name, shared by the companion wizard code and the
         * instance methods.
         */
        val TAG = ColigoLoginActivity::class.java.simpleName
        /**
         * Its value is the same string that startMainActivity, getPrimaryColor, getTintColor and
         * onUmcInstallationJoin pass as a literal to prefs, the "com.ixlalio.umca" preferences
         * file, not MyPrefs.
         */
        private const val FIRST_RUN_KEY = "first_run_key"
        /**
         * Name of the preferences file that holds only the saved username here. It is kept apart
         * from the file used for the first run flag.
         */
        private const val MY_PREFS = "MyPrefs"

        private fun onEmailChanged(
            email: MutableLiveData<String>,
            activity: ColigoLoginActivity,
            it: String,
        ) {
            // Removing line breaks from login string
            email.value = it.replace(Regex("[\n\r]"), "")
            activity.isAuthError.value = false
            activity.viewModel.errorMessage.value = ""
        }

        /**
         * Plain alias for MutableState.value, so Password can read and flip its rememberSaveable
         * flag by a descriptive name. Reading or writing it is the same as using value, so Compose
         * still tracks the access.
         */
        private var MutableState<Boolean>.isPasswordVisible
            get() = value
            set(value) {
                this.value = value
            }


        /**
         * Page count for the wizard pager, and the upper bound for every page move: 3 in the smart
         * mobile flavor, otherwise 5. With 5 pages a move forward from page 4 computes (4 +
         * 1).coerceAtMost(4) and stays on 4.
         */
        private val totalPages: Int
            get() =
                if (FlavorHelper.isSmartMobileApp()) 3 else 5

        // Picks the SIM linking wizard screen to show, or goes straight on to the main screen
        private fun linkingSimWizardCheck(activity: ColigoLoginActivity) {

            // The smart mobile flavor skips all SIM linking checks and goes straight on, so none
            // of the stored link data below is read for it.
            if (FlavorHelper.isSmartMobileApp()) {
                activity.startMainActivity()
                return
            }

            // Read once, before setContent, and handed to the conflict page. The pager's first
            // page reads the linked device again while composing, through LocalContext.
            val deviceAltId = LinkingUtils.getLinkedDevice(activity)

            // Reads the stored subscription link data synchronously from the encrypted DataStore,
            // with an empty string as the default, on whatever thread calls this.
            // showLinkingSimWizardScreens calls this on the UI thread.
            val cdsSubLink = DataStoreManager.getEncryptedStringSync(
                key = "pref_sub_link",
                default = ""
            )
            val mappedMSubLink = UmcInstallationMapper.mapMSubLink(cdsSubLink)
            // When the mapper gives no result, there is no wizard to show and the user goes
            // straight on to the main screen.
            if (mappedMSubLink == null) {
                activity.startMainActivity()
                return
            }

            //If there is a device that is linked BUT would is NOT THIS DEVICE
            //we need to inform the user about why he is not logged in properly
            showConflictScreen = LinkingUtils.isAnyDeviceLinked() && !LinkingUtils.isThisDeviceLinked()
            Log.e(TAG, "isAnyDeviceLinked() ${LinkingUtils.isAnyDeviceLinked()} isThisDeviceLinked() ${LinkingUtils.isThisDeviceLinked()}" )

            // Replaces the whole activity content, including the login navigation graph, with the
            // wizard UI. Nothing here puts the login screens back; the paths out of this UI call
            // startMainActivity.
            activity.setContent {
                VeraTheme {
                    Scaffold{ paddingValues ->
                        var pageState by remember { mutableStateOf(0) }
                        // pageState is a remembered index that only the drag handler below
                        // changes, clamped to 0 through totalPages - 1. With 5 pages, a left swipe
                        // on index 4 leaves it at 4 and a right swipe on index 0 leaves it at 0.
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                            modifier = Modifier
                                //This one will only be used to change wizard pages
                                .fillMaxSize()
                                .pointerInput(Unit) {
                                    // detectDragGestures reports dragAmount as the movement since
                                    // the previous pointer event, not the total drag. The 50 pixel
                                    // thresholds therefore apply to a single event, so a slow drag
                                    // whose steps stay under 50 pixels changes no page.
                                    detectDragGestures { change, dragAmount ->

                                        if (showConflictScreen || startWizardFromBeginning) {
                                            //There is an unblocking way that does not use swipes to move the user
                                            //from this screen on to the next
                                            return@detectDragGestures
                                        } else {
                                            // The event is consumed only on this branch. While the
                                            // conflict page or the restarted wizard shows, the
                                            // drag is left unconsumed and pageState does not
                                            // change.
                                            change.consume()

                                            // Simple horizontal swipe detection
                                            if (dragAmount.x < -50) {
                                                // Swipe left - next page
                                                pageState =
                                                    (pageState + 1).coerceAtMost(totalPages - 1)
                                                Log.e(
                                                    TAG,
                                                    "make page states increase to $pageState"
                                                )
                                            } else if (dragAmount.x > 50) {
                                                // Swipe right - previous page
                                                pageState = (pageState - 1).coerceAtLeast(0)
                                                Log.e(
                                                    TAG,
                                                    "make page states decrease to $pageState"
                                                )
                                            }
                                        }
                                    }
                                }

                            ) {

                            // Create a pager state with actual pages
                            val pagerState = rememberPagerState(pageCount = { totalPages })

                            // Captured here for the pager's first page, which needs a Context to
                            // look up the linked device while composing.
                            val context = LocalContext.current

                            // The order of the branches matters: the conflict page wins over the
                            // restarted wizard, and when neither flag is set only the last wizard
                            // screen is shown.
                            when {

                                // Retry goes straight to startMainActivity. Skip clears the
                                // conflict flag and sets the restart flag, so the next time this
                                // when runs it picks the pager branch instead of this page.
                                showConflictScreen -> {
                                    LinkSimCardWizardPage(deviceAltId, onRetry = { activity.startMainActivity() }, onSkip = {
                                        showConflictScreen = false
                                        startWizardFromBeginning = true
                                    })
                                }

                                // Every page of this pager builds its own goToNextPage from the
                                // shared pagerState, so each page's buttons move forward by one
                                // from whatever page is current.
                                startWizardFromBeginning -> {
                                    HorizontalPager(
                                        state = pagerState,
                                        modifier = Modifier
                                            .weight(1f)
                                            .fillMaxSize(),
                                    ){ page ->
                                        val coroutineScope = rememberCoroutineScope()
                                        // Moves the pager one page on, never past the last page
                                        val goToNextPage: () -> Unit = {
                                            val nextPage = (pagerState.currentPage + 1).coerceAtMost(totalPages - 1)
                                            Log.e(TAG, "make page states increase to $nextPage")
                                            coroutineScope.launch {
                                                // animateScrollToPage is a suspend call, so it runs
                                                // in the page's remembered coroutine scope. Example:
                                                // on page 1, goToNextPage scrolls to page 2 over a
                                                // 500 ms tween.
                                                pagerState.animateScrollToPage(
                                                    page = nextPage,
                                                    animationSpec = androidx.compose.animation.core.tween(
                                                        500
                                                    )
                                                )
                                            }
                                        }
                                        when {
                                            //Start screen
                                            page == 0 -> LinkSimCardWizardPage(LinkingUtils.getLinkedDevice(context),
                                                goToNextPage,
                                                goToNextPage)
                                            // Page 1 shows the SimWizardPage2 screen, and both its
                                            // skip and done actions just move to the next page.
                                            page == 1 -> SimWizardPage2(onSkip = goToNextPage,
                                                onDone = goToNextPage)
                                            // Page 2 has only a done action, which moves to page
                                            // 3.
                                            page == 2 -> SimWizardPage1(onDone = goToNextPage)
                                            // Page 3's completion leaves the pager and starts the
                                            // main activity.
                                            page == 3 -> SimWizardPage3 {
                                                activity.startMainActivity()
                                            }
                                            // Page 4 reuses the page 1 screen. Here goToNextPage
                                            // computes (4 + 1).coerceAtMost(4) = 4.
                                            page == 4 -> SimWizardPage2(onSkip = goToNextPage,
                                                onDone = goToNextPage)
                                            else -> {
                                                activity.startMainActivity()
                                            }
                                        }
                                    }
                                }

                                else -> {
                                    // Neither conflict nor restart: only the last wizard screen is
                                    // shown, and completing it starts the main activity.
                                    SimWizardPage3{
                                        activity.startMainActivity()
                                    }
                                }

                            }

                        }
                    }

                }
            }
        }

    }

    /**
     * The dialogs LoginDialogHost can render. Because activeDialog holds one value or null, a new
     * assignment replaces whatever dialog was showing.
     */
    private enum class LoginDialog { BOOT_PERMISSIONS, PERMISSION_DENIED, MISSING_MOBILE_SUBSCRIPTION, STORAGE_CHANGE_INFO }

    /**
     * Compose state, so the field error outlines and the banner text recompose when it changes. It
     * is set to false by every field edit, by an error banner click and at the start of doLogin,
     * and it selects the email error text only together with a non-empty error message.
     */
    var isAuthError = mutableStateOf(false)
    /**
     * Assigned in onCreate before setContent; the composables and the listener callbacks read it,
     * so any use before onCreate would throw UninitializedPropertyAccessException.
     */
    lateinit var viewModel: LoginViewModel
    /**
     * Created lazily by viewModels() on its first access, which is in observeNetworkStateFlow
     * during onCreate.
     */
    private val networkViewModel by viewModels<NetworkViewModel>()
    /**
     * Set by onRequestPermissionsResult when a required permission was denied, and cleared by
     * either button of the permission denied dialog. While it is true, verifyBootPermissions does
     * not open the boot dialog and later permission results are not checked.
     */
    private var showDialog = false
    /**
     * The "com.ixlalio.umca" preferences file, which holds the first_run_key flag.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * The MyPrefs file, which holds the saved username.
     */
    private lateinit var mySharedPreferences: SharedPreferences
    /**
     * Null until startMainActivity launches the main activity; after that it marks the launch as
     * done, so later calls only log.
     */
    private var mainActivityIntent: Intent? = null
    /**
     * Bumped once per doLogin. LoginContent keys a LaunchedEffect on it, so each new attempt
     * clears the dismissed state of the banner.
     */
    private var loginAttemptCounter = mutableStateOf(0)
    @Volatile
    private var hawkPrefsFound = false
    /**
     * Compose state behind a delegate: assigning it recomposes LoginDialogHost, and null means no
     * dialog is shown.
     */
    private var activeDialog by mutableStateOf<LoginDialog?>(null)

    /**
     * Order matters here: the view model must exist before the network observer and the stored
     * username are applied, and the storage flag and dialog are set before the UI is composed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before any content is set, so both the XML layout and the Compose tree draw edge
        // to edge.
        EdgeToEdgeHelper.apply(this)
        // setContent at the end of this method replaces this view hierarchy with the Compose tree.
        setContentView(com.galvevik.vera.R.layout.activity_login_compose)
        // The instance is kept in this activity's ViewModelStore, so it survives configuration
        // changes such as rotation.
        viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application)).get(LoginViewModel::class.java)
        // Collection starts before the UI is composed, so networkStatus is already being updated
        // when the login button first reads it.
        observeNetworkStateFlow(viewModel)
        prefs = getSharedPreferences("com.ixlalio.umca", MODE_PRIVATE)
        mySharedPreferences = getSharedPreferences(MY_PREFS, MODE_PRIVATE)
        val email = mySharedPreferences.getString(USER_EMAIL, "")
        // The saved username fills the field only when the view model has none. The view model
        // outlives rotation, so text typed before a rotation is not overwritten.
        if (viewModel.email.value.isNullOrEmpty()) {
            viewModel.email.value = email
        }

        // Data left in the old Hawk storage is handled off the main thread and the user is informed
        if (HawkDetectionHelper.doesHawkPrefsExist(App.appContext)) {
            // Set synchronously, before the removal below runs in the background. After the
            // removal, doesHawkPrefsExist may return false, and this flag still tells
            // onUmcInstallationJoin that the old data existed.
            hawkPrefsFound = true
            lifecycleScope.launch(Dispatchers.IO) {
                // Removal runs on the IO dispatcher in the activity's lifecycle scope, so it does
                // not block onCreate and is cancelled if the activity is destroyed first.
                HawkDetectionHelper.removeDeprecatedPrefs(App.appContext)
            }
            // Sets activeDialog to the storage info dialog. onResume's verifyBootPermissions then
            // sees a dialog in place and waits; the storage dialog's OK button calls it again.
            showLocalStorageChangeInfo()
        }
        // VeraTheme wraps AppTheme, whose brand is looked up by build name. LoginDialogHost sits
        // inside AppTheme next to the Scaffold, so dialogs use the same colors as the screens.
        setContent {
            VeraTheme {
                // Remembered across recompositions, so the back stack survives while this
                // composition lives.
                val navController = rememberNavController()
                AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
                    Scaffold(
                        backgroundColor = AppTheme.colors.surface.base.value.toColor()
                    ) {
                        NavigationGraph(navController, viewModel)
                    }
                    LoginDialogHost()
                }

            }
        }
    }

    /**
     * Runs on every resume, including the return from the system settings page opened by the
     * permission denied dialog, so a permission granted there is seen straight away.
     */
    override fun onResume() {
        super.onResume()
        verifyBootPermissions()
    }

    /**
     * Subscribes before asking for the last username; the answer comes back through onGetUsername.
     */
    override fun onStart() {
        super.onStart()
        grid.connectionManager.subscribe(this)
        grid.connectionManager.getLastLoggedUsername(this)
        grid.installationManager.subscribe(this)
    }

    /**
     * Undoes both subscriptions from onStart, so no listener callbacks are delivered to a stopped
     * activity.
     */
    override fun onStop() {
        super.onStop()
        grid.connectionManager.unsubscribe(this)
        grid.installationManager.unsubscribe(this)
    }

    /**
     * Tracks the current route with a destination listener. Leaving dev_menu for any other route
     * calls resetActivity, which finishes this activity and opens a new login activity in a fresh
     * task.
     */
    @Composable
    fun NavigationGraph(navController: NavHostController, viewModel: LoginViewModel) {
        // Plain remembered state read inside the listener. The lambda captures the delegated
        // variable, so each call sees the route from the previous call.
        var currentDestinationRoute by remember { mutableStateOf<String?>(null) }
        // Keyed on navController, so the listener is added once per controller and removed in
        // onDispose. Without the removal, the controller would keep calling a listener from a
        // composition that is gone.
        DisposableEffect(navController) {
            val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
                val destinationRoute = destination.route
                // Leaving the developer menu resets the activity
                if (currentDestinationRoute == "dev_menu" && destinationRoute != "dev_menu") {
                    resetActivity()
                }
                // Updated after the check, so the comparison above always sees the route being
                // left and this line records the route arrived at.
                currentDestinationRoute = destinationRoute
            }
            navController.addOnDestinationChangedListener(listener)

            onDispose {
                navController.removeOnDestinationChangedListener(listener)
            }
        }
        // Starts on "login". The route strings here match the constants in ROUTES and the literal
        // used by onDevMenuTap.
        NavHost(
            navController = navController, startDestination = "login"
        ) {
            // The login screen gets the activity itself, so it can call the activity's composables
            // and helpers.
            composable("login") { LoginScreen(this@ColigoLoginActivity, viewModel, navController) }
            composable("server_settings") { ServerSettingsScreen(viewModel, navController) }
            // Reached only by seven logo taps; leaving it restarts the activity through the
            // listener above.
            composable("dev_menu") { DevSettingScreen(navController, this@ColigoLoginActivity) }
        }
    }


    /**
     * Named forms of the three route strings that NavigationGraph and onDevMenuTap spell out as
     * literals.
     */
    object ROUTES {
        const val LOGIN_ROUTE = "login"
        const val DEV_MENU_ROUTE = "dev_menu"
        const val SERVER_SETTINGS_ROUTE = "server_settings"
    }

    /**
     * Opens the operator password reset page in a custom tab.
     */
    private fun openOperatorPasswordResetPage() {
        // setShowTitle(true) makes the custom tab show the page title in its toolbar.
        val customTabsIntent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()

        customTabsIntent.launchUrl(
            this,
            Uri.parse("https://operator.example/site/resetpasswordform"),
        )
    }

    /**
     * The collection runs in lifecycleScope until the activity is destroyed, and each emitted
     * value is written to the view model. LoginContent and loginContentBody read it to choose the
     * banner and to enable the login button.
     */
    private fun observeNetworkStateFlow(loginViewModel: LoginViewModel) {

        lifecycleScope.launch {
            networkViewModel
                .networkStatus
                .collect { isConnected -> loginViewModel.networkStatus = isConnected }
        }
    }

    /**
     * Wraps the login body in a top banner that shows at most one message. A dismissal hides only
     * the offline banner, and it is undone on reconnect and on each login attempt.
     */
    @Composable
    fun LoginContent(loginViewModel: LoginViewModel, navController: NavHostController) {

        val isConnected = loginViewModel.networkStatus
        // Set when the user dismisses the "no connection" banner
        var isBannerDismissed by remember { mutableStateOf(false) }

        // Priority order: no connection first, then the email error when an error message exists
        // and isAuthError is true, then the server error for any other message. Example: offline
        // with errorMessage "timeout" shows the no connection text.
        val bannerText: String? =
            when {
                !isConnected -> stringResource(id = R.string.banner_no_connection)
                viewModel.errorMessage.value.length > 0 && authError() ->
                    stringResource(id = R.string.login_error_email)
                viewModel.errorMessage.value.length > 0 ->
                    stringResource(id = R.string.login_error_server)
                else -> null
            }

        // True only while offline, so onBannerClick below can tell the offline banner from an
        // error banner.
        val isBannerVisible = !isConnected

        // Dismissal only matters offline. Example: online, errorMessage "timeout" and
        // isBannerDismissed true still shows the server error banner; offline with
        // isBannerDismissed true hides it.
        val isBannerDisplayed = (bannerText != null)
                && (isConnected || !isBannerDismissed)

        // When the connection comes back, the dismissal is reset, so the next offline period shows
        // the banner again.
        LaunchedEffect(isConnected) {
            if (isConnected) isBannerDismissed = false
        }

        // Keyed on the attempt count, so every doLogin call makes a previously dismissed banner
        // visible again.
        LaunchedEffect(loginAttemptCounter.value) { isBannerDismissed = false }

        // Rebuilt when isBannerVisible changes, so the lambda always branches on the current
        // online state.
        val onBannerClick: () -> Unit = remember(isBannerVisible) {
            {
                // Offline, a click only hides the banner; it comes back after reconnecting or on
                // the next login attempt.
                if (isBannerVisible) {
                    isBannerDismissed = true
                } else {
                    // Online, a click clears both error sources, which makes bannerText null and
                    // hides the banner until the next error.
                    isAuthError.value = false
                    viewModel.errorMessage.value = ""
                }
            }
        }

        // The trailing lambda receives a modifier from the banner box, and this code applies it to
        // the Scaffold that holds the login body.
        FullTopColoredInfoBannerBox(
            isBannerDisplayed,
            bannerText,
            AppTheme.colors.system.colorError.light.value.toColor(),
            AppTheme.colors.surface.base.value.toColor(),
            onBannerClick,
            0.dp,
            0.dp,
        ) { bannerPaddingModifier ->
            Scaffold(
                modifier = bannerPaddingModifier.fillMaxSize(),
                backgroundColor = AppTheme.colors.surface.base.value.toColor()
            ) { innerPadding ->
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    color = AppTheme.colors.surface.base.value.toColor(),
                ) {
                    // Passes this activity explicitly, because loginContentBody calls the
                    // activity's composables through its activity parameter.
                    loginContentBody(this@ColigoLoginActivity, loginViewModel, navController)
                }
            }
        }
    }

    // Login screen body: logo, terms, credential fields and the login actions.
    @Composable
    fun loginContentBody(
        activity: ColigoLoginActivity,
        model: LoginViewModel,
        navController: NavHostController
    ) {
        // Lays out the logo, terms, the two credential fields, the login button and the reset
        // link. It reads the keyboard controller once, and the background tap, the login click and
        // the reset click all use it.
        val keyboardController = LocalSoftwareKeyboardController.current

        Column(
            modifier = Modifier
                .fillMaxHeight()
                // Tapping the background hides the software keyboard.
                .composed {
                    // indication = null removes the ripple, so a tap on empty space only hides the
                    // keyboard without any visible feedback.
                    clickable(
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() }
                    ) {
                        keyboardController?.hide()
                    }
                },
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Held at this level so the count survives recomposition. The same state object is
            // handed to onDevMenuTap on every logo tap.
            val clickCount = remember { mutableStateOf(0) }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Remembered per navController, so the same lambda, and with it the same
                // clickCount state, is reused across recompositions.
                val onLogoClick: () -> Unit =
                    remember(navController) { { onDevMenuTap(navController, clickCount) } }

                // Logo taps go to onDevMenuTap, which counts them toward opening the developer
                // menu.
                LogoAndCompanyName(true, onLogoClick)

                // The terms text uses the same primary color as the buttons and field borders.
                TermsAndConditions(activity.getPrimaryColor())

                Spacer(modifier = Modifier.height(32.dp))

                Column(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The fields get the view model's LiveData itself, so each edit is written
                    // straight back to the view model.
                    activity.Email(model.email)
                    Spacer(modifier = Modifier.height(20.dp))
                    activity.Password(model.password)
                }
            }

            // observeAsState subscribes to both LiveData values, so typing recomposes and the
            // button follows them. Example: email "a", password empty gives false; both filled but
            // offline also gives false.
            val enabled = !model.email.observeAsState().value.isNullOrEmpty() &&
                    !model.password.observeAsState().value.isNullOrEmpty() &&
                    model.networkStatus

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Remembered per keyboard controller and activity, so LoginButton gets a stable
                // lambda and does not recompose for a new one.
                val onLoginClick: () -> Unit =
                    remember(keyboardController, activity) { { activity.onLoginClick(keyboardController) } }
                activity.LoginButton(enabled, onLoginClick)
                Spacer(Modifier.height(16.dp))
                // This button opens the operator password reset page, not the login handler used
                // by LoginButton above.
                TextButton(
                    onClick = remember(keyboardController, activity) { { activity.onPasswordResetClick(keyboardController) } },
                    interactionSource = NoRippleInteractionSource(),
                ) {
                    // PasswordResetLinkText is a RowScope extension, so it is called inside
                    // TextButton's content lambda, which supplies that scope.
                    activity.run { PasswordResetLinkText() }
                }
            }
        }
    }

    // Seven taps in a row open the developer menu.
    private fun onDevMenuTap(navController: NavHostController, tapCount: MutableState<Int>) {
        // The count keeps growing across taps with no time limit. On the seventh tap it navigates
        // and goes back to 0, so taps 8 to 14 open the menu again.
        tapCount.value = tapCount.value + 1
        if (tapCount.value == 7) {
            navController.navigate("dev_menu")
            tapCount.value = 0
        }
    }

    /**
     * The keyboard is hidden before the login starts, so it does not cover the banner that an
     * error may bring up.
     */
    private fun onLoginClick(keyboardController: SoftwareKeyboardController?) {
        keyboardController?.hide()
        doLogin()
    }

    /**
     * Hides the keyboard first, then opens the reset page in a custom tab.
     */
    private fun onPasswordResetClick(keyboardController: SoftwareKeyboardController?) {
        keyboardController?.hide()
        openOperatorPasswordResetPage()
    }

    /**
     * Uses the same primary color as the login button, so the link matches the current brand
     * color.
     */
    @Composable
    private fun RowScope.PasswordResetLinkText() {
        Text(
            stringResource(R.string.login_sspr_link),
            color = getPrimaryColor(),
            style = MaterialTheme.typography.body1
        )
    }

    /**
     * The field's red outline needs both a non-empty error message and isAuthError, so a server
     * error alone colors only the banner, not this field.
     */
    @Composable
    fun Email(email: MutableLiveData<String>) {
        val keyboardController = LocalSoftwareKeyboardController.current

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Username",
                style = MaterialTheme.typography.body2,
                color = AppTheme.colors.neutral.color900.value.toColor()
            )
            Spacer(modifier = Modifier.height(8.dp))

            val shape = RoundedCornerShape(16.dp)
            // Line breaks are stripped again when displaying, so text that reached the LiveData
            // some other way still shows on one line.
            val emailText: String = email.observeAsState().value.orEmpty().replace("[\n\r]".toRegex(), "")
            // Every keystroke stores the new text and clears the error state.
            OutlinedTextField(
                value = emailText,
                onValueChange = {
                    onEmailChanged(email, this@ColigoLoginActivity, it)
                },
                modifier = Modifier
                    .testTag("emailField")
                    .fillMaxWidth()
                    .height(56.dp),
                textStyle = MaterialTheme.typography.body1.copy(color = AppTheme.colors.neutral.color900.value.toColor()),
                leadingIcon = {
                    Icon(Icons.Default.Person, contentDescription = null)
                },
                trailingIcon = {
                    if ((email.value.orEmpty()).isNotBlank()) {
                        // Shown only while the username is not blank. It clears the username and
                        // the error message but leaves isAuthError as it is.
                        IconButton(onClick = {
                            email.value = ""
                            viewModel.errorMessage.value = ""
                        }) {
                            Icon(Icons.Default.Clear, contentDescription = null)
                        }
                    }
                },
                isError = (viewModel.errorMessage.value.isNotEmpty() && authError()),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = {
                    keyboardController?.hide()
                }),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    textColor = AppTheme.colors.neutral.color900.value.toColor(),
                    backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
                    cursorColor = getPrimaryColor(),
                    focusedBorderColor = getPrimaryColor(),
                    unfocusedBorderColor = AppTheme.colors.neutral.color300.value.toColor(),
                    errorBorderColor = AppTheme.colors.system.colorError.main.value.toColor(),
                    leadingIconColor = AppTheme.colors.neutral.color600.value.toColor(),
                    trailingIconColor = AppTheme.colors.neutral.color900.value.toColor(),
                    focusedLabelColor = getPrimaryColor(),
                    unfocusedLabelColor = AppTheme.colors.neutral.color600.value.toColor(),
                    placeholderColor = AppTheme.colors.neutral.color600.value.toColor()
                ),
                singleLine = true,
                shape = shape,
            )
        }

    }


    /**
     * Mirrors Email, but the text is masked unless the user turns on visibility with the trailing
     * icon.
     */
    @Composable
    fun Password(
        password: MutableLiveData<String>,
    ) {
        val keyboardController = LocalSoftwareKeyboardController.current
        // rememberSaveable keeps the visibility choice across rotation and process recreation,
        // unlike plain remember.
        val showPassword = rememberSaveable { mutableStateOf(false) }
        // While the password is visible the icon is visibility_off, and while it is hidden the
        // icon is visibility_on.
        val showPasswordIcon =
            if (showPassword.isPasswordVisible) R.drawable.icon_view_visibility_off else R.drawable.icon_view_visibility_on
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Password",
                color = AppTheme.colors.neutral.color900.value.toColor(),
                style = MaterialTheme.typography.body2
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Shows the password with line breaks removed; a null LiveData value is shown as an
            // empty field.
            OutlinedTextField(
                value = password.observeAsState().value?.replace(Regex("[\n\r]"), "") ?: "",
                onValueChange = {
                    onPasswordChange(
                        password,
                        this@ColigoLoginActivity,
                        it
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                textStyle = MaterialTheme.typography.body1.copy(AppTheme.colors.neutral.color900.value.toColor()),
                leadingIcon = {
                    Icon(Icons.Filled.Lock, contentDescription = null)
                },
                trailingIcon = {
                    IconButton(onClick = { showPassword.isPasswordVisible = !showPassword.isPasswordVisible }) {
                        Icon(
                            painterResource(id = showPasswordIcon),
                            null,
                            Modifier.size(18.dp),
                            tint = getPrimaryColor()
                        )
                    }
                },
                isError = viewModel.errorMessage.value.isNotEmpty() && authError(),
                visualTransformation = if (showPassword.isPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = {
                    keyboardController?.hide()
                }),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    textColor = AppTheme.colors.neutral.color900.value.toColor(),
                    backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
                    cursorColor = getPrimaryColor(),
                    focusedBorderColor = getPrimaryColor(),
                    unfocusedBorderColor = AppTheme.colors.neutral.color300.value.toColor(),
                    errorBorderColor = AppTheme.colors.system.colorError.main.value.toColor(),
                    placeholderColor = AppTheme.colors.neutral.color600.value.toColor(),
                    trailingIconColor = getPrimaryColor(),
                    focusedLabelColor = getPrimaryColor(),
                    unfocusedLabelColor = AppTheme.colors.neutral.color600.value.toColor(),
                    leadingIconColor = AppTheme.colors.neutral.color600.value.toColor()
                )
            )
        }
    }

    /**
     * Same steps as onEmailChanged, kept as a lambda property and passed the activity. Example:
     * typing "pa\r\nss" stores "pass".
     */
    private val onPasswordChange: (MutableLiveData<String>, ColigoLoginActivity, String) -> Unit =
        { data, activity, input ->

            // Remove newline or carriage returns.
            val sanitized = input.replace("[\n\r]".toRegex(), "")
            data.value = sanitized
            // Clear password error.
            activity.isAuthError.value = false
            // Clear global error.
            activity.viewModel.errorMessage.value = ""
        }

    /**
     * Full-width login button, 56 dp high, with no elevation. When disabled it switches to neutral
     * background and content colors.
     */
    @Composable
    private fun LoginButton(
        enabled: Boolean,
        onClick: () -> Unit
    ) {
        val shape = RoundedCornerShape(28.dp)

        val colors = ButtonDefaults.buttonColors(
            backgroundColor = getPrimaryColor(),
            contentColor = AppTheme.colors.neutral.color50.value.toColor(),
            disabledBackgroundColor = AppTheme.colors.neutral.color200.value.toColor(),
            disabledContentColor = AppTheme.colors.neutral.color500.value.toColor()
        )

        val elevation = ButtonDefaults.elevation(
            defaultElevation = 0.dp
        )

        Button(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = enabled,
            onClick = onClick,
            elevation = elevation,
            shape = shape,
            colors = colors
        ) {
            Text(
                text = stringResource(id = R.string.login),
                style = MaterialTheme.typography.button
            )
        }
    }

    /**
     * Outlined sign-in button under an "Or login with" divider. Its border uses the primary color
     * when enabled and neutral 300 when disabled.
     */
    @Composable
    private fun MicrosoftLoginSection(
        enabled: Boolean,
        onClick: () -> Unit
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Divider(
                    modifier = Modifier.weight(1f),
                    color = AppTheme.colors.neutral.color200.value.toColor()
                )

                Text(
                    modifier = Modifier.padding(horizontal = 12.dp),
                    text = "Or login with",
                    style = MaterialTheme.typography.body2,
                    color = AppTheme.colors.neutral.color600.value.toColor()
                )

                Divider(
                    modifier = Modifier.weight(1f),
                    color = AppTheme.colors.neutral.color200.value.toColor()
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            val shape = RoundedCornerShape(28.dp)

            val strokeColor = when {
                enabled -> getPrimaryColor()
                else -> AppTheme.colors.neutral.color300.value.toColor()
            }

            val buttonStrokeWidth = 2.dp
            val buttonStroke = BorderStroke(buttonStrokeWidth, strokeColor)

            val buttonColors = ButtonDefaults.buttonColors(
                backgroundColor = AppTheme.colors.surface.base.value.toColor(),
                contentColor = getPrimaryColor(),
                disabledBackgroundColor = AppTheme.colors.surface.base.value.toColor(),
                disabledContentColor = AppTheme.colors.neutral.color500.value.toColor(),
            )

            val elevation = ButtonDefaults.elevation(
                defaultElevation = 0.dp
            )

            Button(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = enabled,
                onClick = onClick,
                elevation = elevation,
                shape = shape,
                border = buttonStroke,
                colors = buttonColors
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_sso),
                    contentDescription = null,
                    tint = getPrimaryColor()
                )

                Spacer(modifier = Modifier.width(12.dp))

                Text(
                    text = "MICROSOFT",
                    style = MaterialTheme.typography.button,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }

    // #region Dialogs

    @Composable
    private fun GetLogAction(onClick: () -> Unit) {
        // A text and icon row that acts as one button, drawn in neutral 600.
        Row(
            // Whole row is clickable and runs onClick
            modifier = Modifier.composed {
                Modifier.clickable(enabled = true, onClickLabel = null, role = null, onClick = onClick)
            },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.icon_ai_document),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = AppTheme.colors.neutral.color600.value.toColor()
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Get log",
                color = AppTheme.colors.neutral.color600.value.toColor(),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.body1
            )
        }
    }

    /**
     * The when covers null and every enum value, so adding a LoginDialog value without a branch
     * here fails to compile.
     */
    @Composable
    private fun LoginDialogHost() {
        when (activeDialog) {
            null -> Unit
            LoginDialog.BOOT_PERMISSIONS -> BootPermissionsDialog()
            LoginDialog.PERMISSION_DENIED -> PermissionDeniedDialog()
            LoginDialog.MISSING_MOBILE_SUBSCRIPTION -> MissingMobileSubscriptionDialog()
            LoginDialog.STORAGE_CHANGE_INFO -> StorageChangeInfoDialog()
        }
    }

    /**
     * Both buttons behave the same: they close the dialog and request the boot permissions, so the
     * user cannot leave without being asked.
     */
    @Composable
    private fun BootPermissionsDialog() {
        val appName = stringResource(R.string.application_name)
        AppAlertDialog(
            title = stringResource(R.string.modal_boot_permissions),
            message = stringResource(R.string.modal_boot_permissions_text, appName) +
                "\n" +
                stringResource(R.string.modal_bluetooth_permissions_text, appName),
            confirmText = stringResource(R.string.local_contacts_disclosure_confirm),
            onConfirm = remember(this) {
                {
                    // Cleared before the request, so the permission result can set
                    // PERMISSION_DENIED without an open dialog in the way.
                    activeDialog = null
                    Permission.requestBootPermissions(this@ColigoLoginActivity)
                }
            },
            dismissText = stringResource(R.string.local_contacts_disclosure_cancel),
            onDismiss = remember(this) {
                {
                    activeDialog = null
                    Permission.requestBootPermissions(this@ColigoLoginActivity)
                }
            },
            cancelable = false
        )
    }

    /**
     * Confirm opens this app's system settings page, and cancel finishes the activity. Both clear
     * showDialog, so verifyBootPermissions works again on the next resume.
     */
    @Composable
    private fun PermissionDeniedDialog() {
        AppAlertDialog(
            message = stringResource(R.string.permission_critical_text),
            confirmText = stringResource(R.string.permission_critical_ok),
            onConfirm = remember(this) {
                {
                    activeDialog = null
                    showDialog = false
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // The package: URI with this app's package name makes the settings screen
                        // open on this app's details page.
                        data = Uri.fromParts("package", packageName, null)
                    }.also(::startActivity)
                }
            },
            dismissText = stringResource(R.string.permission_critical_cancel),
            onDismiss = remember(this) {
                {
                    activeDialog = null
                    showDialog = false
                    finish()
                }
            },
            cancelable = false
        )
    }

    // #endregion

    @Composable
    private fun MissingMobileSubscriptionDialog() {
        // Shown when the account has no soft phone. OK uninstalls the installation and
        // disconnects, and the disconnect callback gets this activity.
        val errorTitle = stringResource(id = R.string.error_dialog_500)
        val errorText = stringResource(id = R.string.mobile_subscription_missing)
        val okText = stringResource(id = R.string.ok)
        val onDismiss: () -> Unit = remember(this) {
            {
                activeDialog = null

                // The uninstall and disconnect run only when connectionManager is not null, and
                // the uninstall runs before the disconnect.
                grid.connectionManager?.let { connectionManager ->
                    grid.installationManager.uninstall()
                    connectionManager.disconnect(MissingMobileSubscriptionCallback(this))
                }
            }
        }

        AppAlertDialog(
            errorTitle,
            errorText,
            okText,
            onConfirm = onDismiss,
            cancelable = false
        )
    }

    /**
     * Shown after old storage data is found. Its OK button calls verifyBootPermissions, so the
     * boot permission dialog held back while this one showed can appear right after.
     */
    @Composable
    private fun StorageChangeInfoDialog() {
        val errorTitle = stringResource(id = R.string.error_level_info)
        val errorText = stringResource(id = R.string.storage_change_info)
        val okText = stringResource(id = R.string.ok)
        val onDismiss = remember(this) {
            {
                activeDialog = null
                verifyBootPermissions()
            }
        }

        AppAlertDialog(
            errorTitle,
            errorText,
            okText,
            onConfirm = onDismiss,
            cancelable = false
        )
    }

    /**
     * Uses the activity's viewModel, so it works only after onCreate has assigned it.
     */
    @Composable
    fun DefaultPreview() {
        VeraTheme {
            LoginScreen(this, viewModel, rememberNavController())
        }
    }



    /**
     * Stores the username that connected, so the next onCreate can prefill it. apply() writes to
     * disk in the background; a null username is stored as an empty string.
     */
    override fun onConnected() {
        Log.v(TAG, "AuthListener: Connected")
        val emailValue = (viewModel.email.value ?: "")
        mySharedPreferences.edit().putString("user_email", emailValue).apply()

    }

    /**
     * Logging only; the UI does not change while connecting.
     */
    override fun onConnecting() {
        Log.v(TAG, "AuthListener: onConnecting")
    }

    /**
     * Logging only; a disconnect changes no state here.
     */
    override fun onDisconnected() {
        Log.v(TAG, "AuthListener: onDisconnected")
    }

    /**
     * The error is handled on the main dispatcher. Dispatchers.Main posts the coroutine instead of
     * running it inline, so the view model value logged on the last line is normally the one from
     * before handleLoginError ran.
     */
    override fun onError(error: GridError?) {
        Logger.e("AuthListener error: ${error?.errorMessage}")
        CoroutineScope(Dispatchers.Main).launch {
            handleLoginError(error, this@ColigoLoginActivity)
        }
        Logger.e("error, view model value: ${viewModel.errorMessage.value}")
    }


    /**
     * Returns brand color 600 from the theme, unless both the brand name check and the first run
     * flag pass, in which case a fixed color is used.
     */
    @Composable
    private fun getPrimaryColor(): Color {
        return run {
            if ("examplebrand".contains("neutral", ignoreCase = true)) {
                if (prefs.getBoolean("first_run_key", true)) {
                    return@run Color(0xFF00B37D)
                }
            }
            AppTheme.colors.brand.color600.value.toColor()
        }
    }

    /**
     * Lighter counterpart of getPrimaryColor: brand color 300 from the theme, or a fixed color
     * under the same two conditions.
     */
    @Composable
    private fun getTintColor(): Color {
        return run {
            if ("examplebrand".contains("neutral", ignoreCase = true)) {
                if (prefs.getBoolean("first_run_key", true)) {
                    return@run Color(0xFF9BDCC1)
                }
            }
            AppTheme.colors.brand.color300.value.toColor()
        }
    }

    @Synchronized
    private fun startMainActivity() {
        // Sent on every call, including the calls that only log that the launch already happened.
        AutoEventManager.sendEvent(AutoMessageEvent.Login)
        if (prefs.getBoolean("first_run_key", true)) {
            // commit() writes synchronously, so the first run flag is stored as false before the
            // main activity starts.
            prefs.edit().putBoolean("first_run_key", false).commit()
        }
        if (mainActivityIntent == null) {
            Log.d(TAG, "startMainActivity() called")
            mainActivityIntent = Intent(this, ColigoMainActivity::class.java)
            this.startActivity(mainActivityIntent)
            // Finishing removes the login screen from the back stack, so Back from the main
            // activity does not return here.
            this.finish()
        } else {
            // A repeat call changes nothing except the log line and the event above.
            Log.d(TAG, "startMainActivity() already called")
        }
    }

    /**
     * Clears the error state and bumps the attempt count on the calling thread, then runs the
     * login steps one after another in lifecycleScope. The outcome arrives through the listener
     * callbacks, not through a return value.
     */
    private fun doLogin() {
        isAuthError.value = false
        viewModel.errorMessage.value = ""
        loginAttemptCounter.value += 1
        lifecycleScope.launch {

            // Done before connecting, so the notification settings are reset before a new session
            // starts.
            ChatNotificationSettings.resetForLogin()

            // Passes the LiveData values as they are, so a null username or password reaches
            // connect unchanged.
            grid.connectionManager.connect(viewModel.email.value, viewModel.password.value, "com.example.umca", "1.2.11")
            // The two view model logins run in order after connect returns, inside the same
            // coroutine.
            viewModel.performReachLogin()
            viewModel.performPortalLogin()
        }
    }



    /**
     * Reads the Compose state, so composables that call this recompose when the flag changes.
     */
    private fun authError(): Boolean {
        return isAuthError.value
    }

    /**
     * Opens the boot dialog only when the permission is missing, no denied-permission handling is
     * in progress and no other dialog is open. Example: with the storage info dialog open, nothing
     * happens until its OK button calls this again.
     */
    private fun verifyBootPermissions() {
        if (!Permission.checkBootPermission(this) && !this.showDialog && activeDialog == null) {
            activeDialog = LoginDialog.BOOT_PERMISSIONS
        }
    }

    /**
     * Handles only request code 5470; any other code is just logged. The first denied permission
     * other than BLUETOOTH_CONNECT is logged to analytics and opens the denied dialog.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 5470) {
            // Skipped while showDialog is true, so a second result during the denied dialog
            // neither logs analytics again nor reopens it.
            if (!showDialog) {
                for (i in permissions.indices) {
                    // -1 is PackageManager.PERMISSION_DENIED. Example: permissions [A,
                    // BLUETOOTH_CONNECT] with results [0, -1] set nothing; a denied A sets
                    // showDialog.
                    if (grantResults[i] == -1 && permissions[i] != Manifest.permission.BLUETOOTH_CONNECT) {
                        showDialog = true
                        Permission.logAnalytics(this, permissions[i])
                        // Stops at the first denied permission, so analytics gets exactly one
                        // permission per result.
                        break
                    }
                }
                if(showDialog) {
                    activeDialog = LoginDialog.PERMISSION_DENIED
                }
            }
        } else {
            Logger.w("Invalid permission request! this should never happens.")
        }
    }

    /**
     * Initializes the call control UI helper and gets the PhoneControls instance before posting
     * the log-in event, so the instance exists when the event is sent.
     */
    private fun startPhoneControl() {
        Logger.i("Start PhoneControls")
        CallControlUIHelper.initialize()
        PhoneControls.getInstance()
        EventBus.getDefault().post(PhoneControls.EventControl("PCSLogIn", null))
    }

    /**
     * runOnUiThread lets installation callbacks call this from any thread, since the check ends in
     * setContent, which must run on the main thread.
     */
    private fun showLinkingSimWizardScreens() {
        // Shows the SIM linking wizard, or goes on to the main screen when there is nothing to link.
        runOnUiThread {
            linkingSimWizardCheck(this)
        }
    }

    /**
     * Posted to the main thread, so the dialog state changes there even when the caller is a
     * listener callback.
     */
    private fun showMissingMobileSubscriptionDialog() {
        runOnUiThread {
            activeDialog = LoginDialog.MISSING_MOBILE_SUBSCRIPTION
        }
    }

    /**
     * Also called from onCreate, which is already on the main thread; runOnUiThread then runs the
     * assignment at once.
     */
    private fun showLocalStorageChangeInfo() {
        runOnUiThread { activeDialog = LoginDialog.STORAGE_CHANGE_INFO }
    }

    /**
     * The install call is posted to the main thread, while the branching below runs right away on
     * the calling thread. With no settings available, only the install happens.
     */
    override fun onUmcInstallationJoin() {
        runOnUiThread {
            grid.installationManager.install {
                startPhoneControl()
            }
        }

        // Example: a soft phone account, no old storage, stored link data with one msub and a
        // first link that is not this device, and the first run flag true:
        // showLinkingSimWizardScreens runs.
        SettingsStateProvider.INSTANCE.settings
            ?.let { settings ->
                if (settings.hasAccountWithSoftPhone()) {
                    // Old storage counts as present if onCreate flagged it or it is still on disk,
                    // since the background removal from onCreate may already have deleted it.
                    if (hawkPrefsFound || HawkDetectionHelper.doesHawkPrefsExist(App.appContext)) {
                        // The wizard is shown only when a link existed and was just removed;
                        // otherwise the user goes straight to the main screen.
                        if (unlinkDeviceIfConnected()) {
                            showLinkingSimWizardScreens()
                        } else {
                            startMainActivity()
                        }
                        // Removes the old data again and clears the flag after routing, so a later
                        // join takes the normal branches.
                        HawkDetectionHelper.removeDeprecatedPrefs(App.appContext)
                        hawkPrefsFound = false
                    } else if (shouldShowLinkingDialog()) {
                        // The wizard appears only on a first run; later runs go to the main screen
                        // even when the link data calls for linking.
                        if (prefs.getBoolean("first_run_key", true)) {
                            showLinkingSimWizardScreens()
                        } else {
                            startMainActivity()
                        }
                    } else {
                        startMainActivity()
                    }
                } else {
                    // Without a soft phone account, any old storage is removed before the missing
                    // subscription dialog is shown.
                    if (HawkDetectionHelper.doesHawkPrefsExist(App.appContext)) {
                        HawkDetectionHelper.removeDeprecatedPrefs(App.appContext)
                    }
                    showMissingMobileSubscriptionDialog()
                }
            }
    }

    /**
     * True when the stored data maps to at least one msub and either there are no link entries or
     * the first entry is not this device. Example: msubs [m1] with no links gives true; a first
     * link to this device gives false; unmappable data gives false.
     */
    private fun shouldShowLinkingDialog(): Boolean {
        val rawData = DataStoreManager.getEncryptedStringSync(
            "pref_sub_link",
            ""
        )

        return UmcInstallationMapper.mapMSubLink(rawData)?.run {
            !response.msubs.isNullOrEmpty() &&
                    (response.links.entries.firstOrNull()?.let { !LinkingUtils.isThisDeviceLinked(it) } ?: true)
        } ?: false
    }

    /**
     * Returns true only after asking the installation manager to unlink, which happens when the
     * mapped data has at least one msub and one link entry. onUmcInstallationJoin shows the wizard
     * on true.
     */
    private fun unlinkDeviceIfConnected(): Boolean {
        val rawData = DataStoreManager.getEncryptedStringSync(
            "pref_sub_link",
            ""
        )

        return UmcInstallationMapper.mapMSubLink(rawData)?.run {
            // Only the first link entry is checked. The mobile subscription is unlinked: the first
            // msub, the one the linking wizard links.
            if (!response.msubs.isNullOrEmpty() && response.links.entries.firstOrNull() != null) {
                grid.installationManager.unlink(response.msubs.first())
                true
            } else {
                false
            }
        } ?: false
    }

    /**
     * Counterpart of startPhoneControl: posts the log-off event for phone controls and a
     * "cclogoff" event for the call control UI.
     */
    private fun stopPhoneControl() {
        EventBus.getDefault()
            .post(
                PhoneControls.EventControl(
                    "PCSLogOff", null
                )
            )
        EventBus.getDefault().post(
            CallControlUIHelper.EventCallControlUI(
                "cclogoff", true
            )
        )
    }

    /**
     * The intent is built before finish(). CLEAR_TASK with NEW_TASK starts the new login activity
     * as the only activity in a fresh task, after phone controls and the initialization service
     * are stopped.
     */
    fun resetActivity() {
        val intent =
            Intent(this, ColigoLoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        finish()
        stopPhoneControl()
        InitializationService.terminate(App.appContext)
        startActivity(intent)
    }

    /**
     * Empty SIPListener callback: a lost network changes no state here; the banner follows
     * NetworkViewModel instead.
     */
    override fun onNetworkDisconnected() {
    }

    /**
     * The result of getLastLoggedUsername from onStart is not used; the username comes from
     * MyPrefs and the view model.
     */
    override fun onGetUsername(username: String?) {}

    /**
     * Maps visibility to an alpha value: 1f for visible, 0f for hidden.
     */
    private fun setVisibility(visible: Boolean): Float {
        return if (visible) 1f else 0f
    }

    // Content of the SIM linking wizard pages
    @Composable
    private fun wizardPage(
        state: PagerState,
        activity: ColigoLoginActivity,
        context: Context,
        pagerScope: PagerScope,
        page: Int,
    ) {
        // Both pages lead to the main activity through the callbacks; any other page index
        // composes nothing.
        when (page) {
            0 -> SimWizardPage1(onDone = remember(activity) { { activity.startMainActivity() } })
            1 -> SimWizardPage2(onSkip = remember(activity) { { activity.startMainActivity() } }, onDone = remember(activity) { { activity.startMainActivity() } })
        }
    }

    private fun setNavigationState(navigation: MutableState<String>, target: String) {
        navigation.value = target
    }

    /**
     * Matches the two page indexes that wizardPage handles, 0 and 1.
     */
    private fun wizardPageCount() = 2

    /**
     * Goes through startMainActivity, so its once-only launch check applies here too.
     */
    private fun finishWizard(activity: ColigoLoginActivity) {
        activity.startMainActivity()
    }
}
