/*
 * Runs the sign-in screen. A Compose navigation graph holds the welcome, login, server settings,
 * password reset and developer screens, and the user can sign in in two ways. Password login goes
 * through the view model, and its loginResult is observed here: success waits for the server
 * version, then marks the user signed in and opens the main activity, while an old server or
 * version 0 shows a dialog and logs out. Single sign-on runs an OAuth authorization-code flow with
 * PKCE: the browser comes back through a deep link, the state is checked, and the code is
 * exchanged for tokens on the IO dispatcher before the grid connects. Shared state lives in
 * SharedPreferences (SSO state, code verifier, session flag, first-run flag) and in Compose state
 * fields, and EventBus softphone events feed the soft-phone view model.
 */
package com.ixlalio.umc.swyx.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.galvevik.vera.R
import com.galvevik.vera.core.rest.RestTarget
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.grid.notification.ChatNotificationSettings
import com.galvevik.vera.grid.sip.SIPListener
import com.galvevik.vera.softphone.amsip.SoftphoneConstants
import com.galvevik.vera.swyx.entity.model.ServerLoginData
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.login.SwyxSsoConfigStore
import com.galvevik.vera.swyx.repository.datastorage.ServerLoginDataProvider
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.ixlalio.umc.android_auto.utils.AutoEventManager
import com.ixlalio.umc.android_auto.utils.AutoMessageEvent
import com.ixlalio.umc.calls.SoftphoneWrapper
import com.ixlalio.umc.grid.compose.ui.components.AppAlertDialog
import com.ixlalio.umc.grid.compose.ui.components.FullTopColoredInfoBannerBox
import com.ixlalio.umc.grid.compose.ui.components.LogoAndCompanyName
import com.ixlalio.umc.grid.compose.ui.components.NoRippleInteractionSource
import com.ixlalio.umc.grid.compose.ui.components.TermsAndConditions
import com.ixlalio.umc.grid.compose.ui.screens.login.DevSettingScreen
import com.ixlalio.umc.grid.compose.ui.screens.login.ForgotPasswordFillEmailScreen
import com.ixlalio.umc.grid.compose.ui.screens.login.ForgotPasswordScreen
import com.ixlalio.umc.grid.compose.ui.screens.login.ServerSettingsScreen
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel
import com.ixlalio.umc.swyx.chat.stepping_stone.GridConnectionManager
import com.ixlalio.umc.swyx.screens.OnBoardingScreen
import com.ixlalio.umc.swyx.utils.LogoutUtils
import com.ixlalio.umc.swyx.viewmodel.SwyxLoginViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxSoftPhoneViewModel
import com.ixlalio.umc.utils.common.managers.Permission
import com.ixlalio.umc.utils.ui.EdgeToEdgeHelper
import com.ixlalio.umca.App
import com.ixlalio.umca.compose.theme.VeraTheme
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.NetworkViewModel
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Activity behind the whole login flow. The AuthListener callbacks onConnected, onConnecting and
 * onDisconnected only log, and onError shows the grid error text. The installation-join,
 * network-disconnected and username callbacks have empty bodies.
 */
class SwyxLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {

    /**
     * Stays null until startMainActivity launches the main screen, and it then serves as a guard
     * so a second call does not start another main activity.
     */
    private var mainActivityIntent: Intent? = null
    /**
     * Assigned in onCreate before handleIntent and setContent, which both read it. It holds the
     * SSO state, the PKCE code verifier, the SSO session flag and the first-run flag.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Set to true when a required permission is denied, and reset by either button of the
     * permission-denied dialog. While true, it blocks a second denied dialog and the
     * boot-permission dialog.
     */
    private var showDialog = false
    /**
     * Created in onCreate before any other step reads it. handleIntent, the Compose tree and every
     * login path write into its email, password, server, loading and error fields.
     */
    internal lateinit var viewModel: SwyxLoginViewModel
    /**
     * True from the moment the browser opens for SSO until stopSsoLoading or doLogin runs. While
     * it is true, the loginResult observer drops every emission, so a stale password result cannot
     * show errors or open the main activity.
     */
    private var isSsoLoginInProgress: Boolean = false
    /**
     * Set to true only by BAD_PASSWORD. It moves the error display from the server-settings icon
     * and server banner to red credential fields and the email banner.
     */
    private var isAuthError: MutableState<Boolean> = mutableStateOf(false)
    private val networkViewModel: NetworkViewModel by viewModels()
    private val swyxSoftPhoneViewModel: SwyxSoftPhoneViewModel by viewModels()
    /**
     * Becomes false only when a server is rejected as too old. It keeps the login button disabled
     * until emailChanged or passwordChanged sets it back to true.
     */
    private var isSupportedServerVersion: MutableState<Boolean> = mutableStateOf(true)
    /**
     * Lowest server version that passes the check: 14 or 15 passes, 13 is rejected.
     */
    private val supportedServerVersion = 14
    /**
     * Incremented on every password login attempt. It is the key of a LaunchedEffect in
     * LoginContent, so each attempt runs dismissNetworkError again.
     */
    private var loginAttemptCounter: MutableState<Int> = mutableStateOf(0)

    // Dialog state managed by Compose
    private var activeDialog: LoginDialogState? by mutableStateOf(null)


    /**
     * Order matters here. viewModel and prefs must exist before handleIntent, which writes into
     * the view model and, for an SSO redirect, reads the stored state from prefs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.apply(this)
        setContentView(R.layout.activity_login_compose)

        viewModel = ViewModelProvider.AndroidViewModelFactory(application)
            .create(SwyxLoginViewModel::class.java)
        // Starts forwarding connectivity into the view model before any UI reads networkStatus.
        observeNetworkStateFlow(viewModel)

        prefs = getSharedPreferences("com.ixlalio.umca.swyx.ACCOUNT", Context.MODE_PRIVATE)

        // EventBus throws if the same subscriber is registered twice, so the check keeps a
        // repeated onCreate on the same instance from crashing.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

        // Handles a cold start, either from the SSO redirect deep link or from a launch whose
        // extras pre-fill credentials and server URLs.
        handleIntent()

        setContent {
            VeraTheme {
                val navController = rememberNavController()
                AppTheme(Brand.findBrandByBuildName("swyx")) {
                    Scaffold(backgroundColor = AppTheme.colors.surface.base.value.toColor()) {
                        NavigationGraph(
                            navController,
                            viewModel,
                            prefs
                        )
                    }
                    // Placed inside AppTheme but after the Scaffold, so a dialog draws over
                    // whichever destination is showing.
                    LoginDialogHost()
                }
            }
        }

        // Every state except OK clears the loading flag at once. For OK, loading stays on until
        // the version check either rejects the server or startMainActivity clears it.
        viewModel.loginResult.observe(this) { state ->
            Log.d(TAG, "Login status :: $state")
            // An SSO flow that is in progress owns the screen, so password results are ignored
            // until stopSsoLoading or doLogin resets the flag.
            if (isSsoLoginInProgress) {
                Log.d(TAG, "Ignoring password login result during SSO: $state")
                return@observe
            } else {
                if (state != null) {
                    when (state) {
                        com.galvevik.vera.swyx.login.LoginState.OK -> {
                            isAuthError.value = false
                            // On login success, refresh the SIP registration token.
                            viewModel.refreshSipRegistrationToken()
                            // Success is deferred until the server version arrives. A null version
                            // is ignored and waits for the next emission; a handled version
                            // removes the observer, so a later OK does not add a second one.
                            val serverVersion = swyxSoftPhoneViewModel.swyxServerVersion
                            serverVersion.observe(this) {
                                if(it !=null) {
                                    serverVersion.removeObservers(this)
                                    Log.d(TAG, "RCV ServerVersion :: " + it)
                                    // Worked cases: version 15 marks the user signed in, saves a
                                    // positive user id and opens the main activity. Version 12
                                    // shows the update-needed dialog. Version 0, which a
                                    // SoftphoneCustomError event forces, shows the device-limit
                                    // dialog with no title.
                                    if (it >= supportedServerVersion) {
                                        PreferencesManagerImpl(App.appContext).isSignedIn = true
                                        // Remember the signed-in user id for SSO when it is valid.
                                        val userId = SessionManager(this).getAccessToken()?.userId
                                        // A missing token or a user id of zero or less is not
                                        // stored for SSO.
                                        if (userId != null && userId > 0) {
                                            SwyxSsoConfigStore(this).saveUserId(userId)
                                        }
                                        // The password path has not connected the grid yet, so
                                        // startMainActivity is asked to do it.
                                        startMainActivity(hasToConnectGrid = true)
                                    } else {
                                        PreferencesManagerImpl(App.appContext).isSignedIn = false
                                        clearSsoSession()
                                        runOnUiThread {
                                            // For version 0 the flag stays true, so the login
                                            // button remains usable. For an old server it becomes
                                            // false, and the button stays disabled until the email
                                            // or password changes.
                                            isSupportedServerVersion.value = (it != null && it == 0)
                                            // An empty title makes LoginDialogHost pass null, so
                                            // the device-limit dialog shows only its message.
                                            showLoginError(
                                                if (it != 0) getString(R.string.server_update_needed_title)
                                                else "",
                                                getString(
                                                    if (it != 0) R.string.server_update_needed_desc
                                                    else R.string.login_device_limit_reached
                                                )
                                            )
                                            // Clears the stored version, so the next login attempt
                                            // waits for a fresh value instead of reusing this
                                            // rejected one.
                                            swyxSoftPhoneViewModel.resetSwyxVersion()
                                            if (it != 0) {
                                                // An old server only stops the phone. The
                                                // device-limit case kills the softphone instead.
                                                stopPhoneControl()
                                            } else {
                                                SoftphoneWrapper.killSoftphone(false)
                                            }
                                            // Runs last, after the dialog is queued and the phone
                                            // is stopped. It clears the SSO session, logs out and
                                            // tears down the grid connection if one exists.
                                            logout()
                                        }
                                        viewModel.isLoading.value = false
                                    }
                                }
                            }
                        }

                        // This is the only state that sets isAuthError, so the email and password
                        // fields turn red and the banner shows the email error text.
                        com.galvevik.vera.swyx.login.LoginState.BAD_PASSWORD -> {
                            isAuthError.value = true
                            viewModel.errorMessage.value =
                                App.appContext.getString(R.string.toast_login_failed)
                            viewModel.isLoading.value = false
                        }

                        // Leaves isAuthError false, so the message shows up as the server banner
                        // and the red server-settings icon instead of on the credential fields.
                        com.galvevik.vera.swyx.login.LoginState.BAD_SERVERNAME_OR_PORT -> {
                            isAuthError.value = false
                            viewModel.errorMessage.value =
                                App.appContext.getString(R.string.login_error_no_server_settings)
                            viewModel.isLoading.value = false
                        }

                        else -> {
                            // Any other state gets a fixed generic message, shown the same way as
                            // a server error.
                            isAuthError.value = false
                            viewModel.errorMessage.value = "Login failed"
                            viewModel.isLoading.value = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the SSO flag and the stored refresh token first. Grid teardown, which uninstalls and
     * then disconnects, runs only when a connection manager exists.
     */
    private fun logout() {
        clearSsoSession()
        LogoutUtils.logout(this)
        if (grid.connectionManager != null) {
            grid.installationManager.uninstall()
            grid.connectionManager.disconnect(SwyxLoginActivityLogoutCallback())
        }
    }

    /**
     * Runs on every resume, including the return from the app settings page, so a permission
     * granted there removes the need for the dialog.
     */
    override fun onResume() {
        super.onResume()

        verifyBootPermissions()
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, which includes the moment the SSO flow hands off to the browser.
        viewModel.saveServerLoginData()
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, so no EventBus event reaches a destroyed activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Receives the browser redirect when this activity is already running. setIntent is required
     * because handleIntent reads the activity's intent property and would otherwise see the old
     * intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Update the current intent
        setIntent(intent)

        // Process the new intent
        handleIntent()
    }

    /**
     * An SSO redirect takes precedence and ends processing. Otherwise the extras only pre-fill
     * fields: a missing or empty extra leaves the current value as it is, so a plain launch never
     * wipes typed input.
     */
    private fun handleIntent() {
        val intent = intent

        // Check if this is an SSO callback
        val data = intent.data
        if (data != null && isSsoCallback(data)) {
            handleSsoCallback(data)
            return // Don't process other intents when handling SSO callback
        }

        // Extras are read by fixed keys, and an absent key becomes "". The OEM, server type,
        // connection mode, connection type and remote connector values are only logged.
        val oem = intent.getStringExtra("BUNDLE_OEM_KEY") ?: ""

        // Get credentials
        val username = intent.getStringExtra("BUNDLE_USERNAME_KEY") ?: ""
        val password = intent.getStringExtra("BUNDLE_PASSWORD_KEY") ?: ""

        val serverType = intent.getStringExtra("BUNDLE_SERVER_TYPE_KEY") ?: ""
        // Get URLs
        val internalUrl = intent.getStringExtra("BUNDLE_INTERNAL_URL_KEY") ?: ""
        val externalUrl = intent.getStringExtra("BUNDLE_EXTERNAL_URL_KEY") ?: ""

        val connectionMode = intent.getStringExtra("BUNDLE_CONNECTION_MODE_KEY") ?: ""

        val connectionType = intent.getStringExtra("BUNDLE_CONNECTION_TYPE_KEY") ?: ""

        val remoteConnectorMode = intent.getStringExtra("BUNDLE_REMOTE_CONNECTOR_MODE_KEY") ?: ""

        // Log the received intent data for debugging
        Log.d(TAG, "Username: $username")
        Log.d(TAG, "Password: ***") //Mask the password for security
        Log.d(TAG, "Internal URL: $internalUrl")
        Log.d(TAG, "External URL: $externalUrl")
        Log.d(TAG, "Server Type: $serverType")
        Log.d(TAG, "OEM: $oem")
        Log.d(TAG, "Connection Mode: $connectionMode")
        Log.d(TAG, "Connection Type: $connectionType")
        Log.d(TAG, "Remote Connector Mode: $remoteConnectorMode")

        // Pre-fill email if provided
        if (username.isNotEmpty()) {
            viewModel.email.value = username
        }

        // Pre-fill password if provided
        if (password.isNotEmpty()) {
            viewModel.password.value = password
        }

        // Pre-fill internal server URL if provided
        if (internalUrl.isNotEmpty()) {
            // A non-empty URL is written both to the editable field and to its qr copy, and the
            // external URL is handled the same way below.
            viewModel.internalServer.value = internalUrl
            viewModel.qrInternalServer.value = internalUrl
        }

        // Pre-fill external server URL if provided
        if (externalUrl.isNotEmpty()) {
            viewModel.externalServer.value = externalUrl
            viewModel.qrExternalServer.value = externalUrl
        }
    }

    /**
     * Divider row with a centred label, then an outlined full-width button. enabled follows
     * network status, so the button is grey while offline.
     */
    @Composable
    private fun SsoLoginSection(
        enabled: Boolean,
        onSsoClick: () -> Unit
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // "Or login with" divider
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The two dividers share the leftover width equally, which keeps the label centred
                // whatever its length.
                Divider(
                    modifier = Modifier.weight(1f),
                    color = AppTheme.colors.neutral.color200.value.toColor()
                )

                Text(
                    text = "Or login with",
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = AppTheme.colors.neutral.color600.value.toColor(),
                    style = MaterialTheme.typography.body2
                )

                Divider(
                    modifier = Modifier.weight(1f),
                    color = AppTheme.colors.neutral.color200.value.toColor()
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // SSO Button with primary color outline
            val buttonShape = RoundedCornerShape(24.dp)

            // The border and the text use the same primary colour on a transparent background,
            // giving an outline button next to the filled login button.
            val buttonBorder = BorderStroke(
                width = 2.dp,
                color = getPrimaryColor()
            )

            val buttonColors = ButtonDefaults.buttonColors(
                backgroundColor = Color.Transparent,
                contentColor = getPrimaryColor(),
                disabledBackgroundColor = Color.Transparent,
                disabledContentColor = AppTheme.colors.neutral.color500.value.toColor()
            )

            val defaultOutlineButtonElevation = ButtonDefaults.elevation(
                defaultElevation = 0.dp
            )

            // A click calls ssoClick, which hides the keyboard and starts the browser flow.
            Button(
                onClick = onSsoClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = enabled,
                elevation = defaultOutlineButtonElevation,
                shape = buttonShape,
                border = buttonBorder,
                colors = buttonColors
            ) {
                ssoButtonContent()
            }
        }
    }

    @Composable
    private fun RowScope.ssoButtonContent() {
        // The label comes from the activity's getString, not from stringResource.
        val ssoButtonText = getString(R.string.sign_in_umc)
        Text(
            ssoButtonText, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 0.dp),
            style = TextStyle(
                fontWeight = FontWeight(500),
                fontStyle = FontStyle.Normal,
                fontSize = 15.sp,
                color = getPrimaryColor(),
                textAlign = TextAlign.Center
            )
        )
    }

    /**
     * Renders nothing when RestTarget.SERVER_SETTINGS_AVAILABLE is false, so the server settings
     * screen cannot be reached from here.
     */
    @Composable
    private fun ServerSettingsAction(controller: NavHostController, showError: Boolean) {
        if (!RestTarget.SERVER_SETTINGS_AVAILABLE)
            return

        // The icon and the label turn to the error colour together whenever showError is true.
        val contentColor = if (showError) {
            AppTheme.colors.system.colorError.main.value.toColor()
        } else {
            getPrimaryColor()
        }

        Row(
            modifier = Modifier.padding(top = 24.dp)
                // Adding click behavior
                .composed {
                    clickable(
                        enabled = true,
                        onClickLabel = null,
                        role = null
                    ) {
                        // The route string has to match the server_settings registration in
                        // navigationGraphBuilder, or navigation fails.
                        controller.navigate(route = "server_settings")
                    }
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Main icon box with optional error indicator
            Box(
                modifier = Modifier.size(28.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Settings icon
                Icon(
                    painter = painterResource(com.galvevik.vera.R.drawable.bnb_icon_settings),
                    contentDescription = null,
                    tint = contentColor,
                    modifier = Modifier.size(24.dp).align(Alignment.Center)
                )

                // Error dot overlay
                if (showError) {
                    // An 8 dp error-coloured dot sits on the top-right corner of the 28 dp icon
                    // box.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .align(Alignment.TopEnd)
                            .clip(CircleShape)
                            .background(AppTheme.colors.system.colorError.main.value.toColor())
                    )
                }
            }

            Spacer(Modifier.width(8.dp))

            // Text label
            Text(
                text = stringResource(com.galvevik.vera.R.string.login_server_settings),
                color = contentColor,
                style = MaterialTheme.typography.body1,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * The first-run flag is read from prefs on each composition. FIRST_RUN_KEY and
     * ROUTES.FIRST_APP_RUN_KEY are the same string, so the welcome start screen switches to login
     * once startMainActivity has written false.
     */
    @Composable
    fun NavigationGraph(controller: NavHostController,
                        model: SwyxLoginViewModel,
                        preferences: SharedPreferences
    ) {
        val isFirstRun = preferences.getBoolean(FIRST_RUN_KEY, true)

        val startScreen = if (isFirstRun) {
            WELCOME_DESTINATION
        } else {
            LOGIN_DESTINATION
        }


        // Navigation graph
        NavHost(
            navController = controller,
            startDestination = startScreen
        ) {
            // The destinations (welcome, login, server settings, forgot password, dev menu)
            navigationGraphBuilder(controller, this@SwyxLoginActivity, model, this)
        }
    }

    /**
     * Shows at most one dialog, the one held in activeDialog. Because activeDialog is Compose
     * state, assigning it from anywhere recomposes this host, and null shows nothing.
     */
    @Composable
    private fun LoginDialogHost() {
        when (val dialogState = activeDialog) {
            is LoginDialogState.LoginError -> {
                // Both confirm and outside dismissal set activeDialog to null, which closes the
                // dialog.
                AppAlertDialog(
                    title = dialogState.title.takeIf { it.isNotEmpty() },
                    message = dialogState.description,
                    confirmText = stringResource(R.string.ok),
                    onConfirm = { activeDialog = null },
                    onDismissRequest = { activeDialog = null }
                )
            }

            LoginDialogState.BootPermissions -> BootPermissionsDialog()
            LoginDialogState.PermissionDenied -> PermissionDeniedDialog()
            null -> Unit
        }
    }

    /**
     * The message joins the boot and Bluetooth permission texts, both filled with the application
     * name. Either button closes the dialog and starts the same permission request, and the dialog
     * cannot be cancelled by tapping outside.
     */
    @Composable
    private fun BootPermissionsDialog() {
        val applicationName = stringResource(R.string.application_name)
        val description = "${stringResource(R.string.modal_boot_permissions_text, applicationName)}\n${
            stringResource(
                R.string.modal_bluetooth_permissions_text,
                applicationName
            )
        }"

        AppAlertDialog(
            title = stringResource(R.string.modal_boot_permissions),
            message = description,
            confirmText = stringResource(R.string.local_contacts_disclosure_confirm),
            onConfirm = {
                activeDialog = null
                Permission.requestBootPermissions(this@SwyxLoginActivity)
            },
            dismissText = stringResource(R.string.local_contacts_disclosure_cancel),
            onDismiss = {
                activeDialog = null
                Permission.requestBootPermissions(this@SwyxLoginActivity)
            },
            cancelable = false
        )
    }

    /**
     * Either button clears showDialog, so the denial handling can run again. Confirm opens this
     * app's system settings page, and dismiss closes the activity.
     */
    @Composable
    private fun PermissionDeniedDialog() {
        AppAlertDialog(
            message = stringResource(R.string.permission_critical_text),
            confirmText = stringResource(R.string.permission_critical_ok),
            onConfirm = {
                activeDialog = null
                showDialog = false
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // ACTION_APPLICATION_DETAILS_SETTINGS needs a package: URI naming this app.
                    data = Uri.fromParts("package", packageName, null)
                }
                startActivity(intent)
            },
            dismissText = stringResource(R.string.permission_critical_cancel),
            onDismiss = {
                activeDialog = null
                showDialog = false
                finish()
            },
            cancelable = false
        )
    }


    /** Forwards network state changes to the login view model */
    private fun observeNetworkStateFlow(loginViewModel: LoginViewModel) {
        // The collection runs inside lifecycleScope, so it keeps updating the view model until the
        // activity is destroyed.
        lifecycleScope.launch {
            networkViewModel.networkStatus.collect { isConnected ->
                loginViewModel.networkStatus = isConnected
            }
        }
    }

    /**
     * Starts SSO: it builds an authorization URL with a fresh state, nonce and PKCE challenge,
     * stores the state and verifier, and opens the URL in a browser. The answer comes back later
     * through handleIntent.
     */
    private fun launchSsoLogin(context: Context) {
        val ssoConfigStore = SwyxSsoConfigStore(context)
        val authorizationEndpoint = ssoConfigStore.getAuthorizationEndpoint()
        val applicationId = ssoConfigStore.getApplicationId()
        // Without a stored endpoint and application id, only an error message is set. Loading and
        // the in-progress flag are left unchanged.
        if (authorizationEndpoint.isNullOrBlank() || applicationId.isNullOrBlank()) {
            isAuthError.value = false
            viewModel.errorMessage.value = "SSO login is not available"
            return
        }

        // offline_access asks for a refresh token, which is later passed on to
        // completeSsoLoginFromEntraToken. The token request repeats the same scope string.
        val scope =
            "openid profile email offline_access api://$applicationId/SwyxWare"

        // The state is checked when the redirect arrives. The nonce is only sent in the
        // authorization request.
        val state = UUID.randomUUID().toString()
        val nonce = UUID.randomUUID().toString()
        // PKCE: only the SHA-256 challenge goes into the URL, and the verifier is sent later with
        // the code exchange.
        val codeVerifier = generateCodeVerifier()
        val codeChallenge = generateCodeChallenge(codeVerifier)

        // Kept in prefs rather than in fields, so the redirect can still be checked if it reaches
        // a new instance through onCreate.
        prefs.edit()
            .putString("swyx_sso_state", state)
            .putString("swyx_sso_code_verifier", codeVerifier)
            .apply()

        Log.i(TAG, "SSO authorizationEndpoint=$authorizationEndpoint")
        Log.i(TAG, "SSO applicationId=$applicationId")
        Log.i(TAG, "SSO scope requested: $scope")

        // Set before the browser opens, so password results that arrive meanwhile are ignored and
        // the spinner shows until the redirect.
        isSsoLoginInProgress = true
        viewModel.isLoading.value = true
        
        // response_mode=query makes the code and state arrive as query parameters, which is how
        // handleSsoCallback reads them. The redirect_uri must equal the one in the token request.
        val ssoLoginUri = Uri.parse(authorizationEndpoint).buildUpon()
            .appendQueryParameter("client_id", applicationId)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("redirect_uri", getSsoRedirectUri())
            .appendQueryParameter("response_mode", "query")
            .appendQueryParameter("scope", scope)
            .appendQueryParameter("state", state)
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("code_challenge", codeChallenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()

        // Hands the URL to whatever app handles ACTION_VIEW for it, usually a browser.
        context.startActivity(Intent(Intent.ACTION_VIEW, ssoLoginUri))
    }

    /**
     * The scheme and host here must match isSsoCallback, or the redirect would be treated as a
     * normal launch.
     */
    private fun getSsoRedirectUri(): String {
        return "swyxware://auth"
    }

    private fun isSsoCallback(uri: Uri): Boolean {
        return uri.scheme == "swyxware" && uri.host == "auth"
    }

    /**
     * The checks run in a fixed order: provider error, then missing code, then state. Each failure
     * stops loading and sets a message, and only a callback that passes all three goes on to the
     * code exchange.
     */
    private fun handleSsoCallback(uri: Uri) {
        viewModel.isLoading.value = true

        val error = uri.getQueryParameter("error")
        val errorDescription = uri.getQueryParameter("error_description")
        val code = uri.getQueryParameter("code")
        val returnedState = uri.getQueryParameter("state")
        Log.d(TAG, "SSO callback received: codePresent=${!code.isNullOrBlank()}, error=$error")

        // The provider's description is preferred, with the bare error code as fallback.
        if (!error.isNullOrBlank()) {
            isAuthError.value = false
            stopSsoLoading()
            Log.w(TAG, "SSO callback error: error=$error, description=$errorDescription")
            viewModel.errorMessage.value = errorDescription ?: error
            return
        }

        if (code.isNullOrBlank()) {
            isAuthError.value = false
            stopSsoLoading()
            viewModel.errorMessage.value = "SSO login failed"
            return
        }

        // This check also removes the stored state, so the same redirect cannot be used twice.
        if (!isExpectedSsoState(returnedState)) {
            isAuthError.value = false
            stopSsoLoading()
            viewModel.errorMessage.value = "SSO login failed"
            Log.w(TAG, "SSO callback state mismatch")
            return
        }

        handleSsoAuthorizationCode(code)
    }

    /**
     * Reads and removes the stored state in one call, whatever the result. Example: stored "x" and
     * returned "x" gives true; replaying "x" then finds no stored state and gives false. A blank
     * returned state always fails.
     */
    private fun isExpectedSsoState(returnedState: String?): Boolean {
        val expectedState = prefs.getString("swyx_sso_state", null)
        prefs.edit().remove("swyx_sso_state").apply()
        return !returnedState.isNullOrBlank() && returnedState == expectedState
    }

    /**
     * Runs on lifecycleScope, on the main thread, apart from the token exchange. Every failure
     * path clears loading and ends with an error message and no main activity.
     */
    private fun handleSsoAuthorizationCode(code: String) {
        Log.d(TAG, "SSO authorization code received")
        lifecycleScope.launch {
            try {
                // Reset before any network work, so the notification settings start fresh for this
                // login.
                ChatNotificationSettings.resetForLogin()
                val tokenResponse = exchangeSsoCodeForAccessToken(code)
                // A null response covers a missing config, a missing verifier and an HTTP failure.
                // A response without an access token is treated the same way.
                if (tokenResponse == null || tokenResponse.accessToken.isNullOrBlank()) {
                    isAuthError.value = false
                    stopSsoLoading()
                    viewModel.errorMessage.value = "SSO token exchange failed"
                    return@launch
                }
                val accessToken = tokenResponse.accessToken
                val refreshToken = tokenResponse.refreshToken
                val expiresInSeconds = tokenResponse.expiresIn
                Log.d(TAG, "SSO accessToken claims=${jwtClaimSummary(tokenResponse.accessToken)}")
                Log.d(TAG, "SSO idToken claims=${jwtClaimSummary(tokenResponse.idToken)}")

                if(accessToken.isNullOrBlank()){
                    isAuthError.value = false
                    stopSsoLoading()
                    viewModel.errorMessage.value = "SSO token exchange failed"
                    return@launch
                }

                // Uses the saved server data, not the text fields. The external address wins when
                // it is non-blank.
                val loginData: ServerLoginData =
                    ServerLoginDataProvider.getSwyxLoginData(this@SwyxLoginActivity)
                // Example: with the external address blank and the internal one set, the internal
                // address is used and useExternalServer is false.
                val ssoServerUrl = loginData.serverExternal.takeUnless { it.isNullOrBlank() }
                    ?: loginData.serverInternal
                // Neither address is saved, so the session is cleared before the error is shown.
                if (ssoServerUrl.isNullOrBlank()) {
                    PreferencesManagerImpl(App.appContext).isSignedIn = false
                    clearSsoSession()
                    viewModel.errorMessage.value = "SSO login failed"
                    stopSsoLoading()
                    Log.w(TAG, "SSO failed: missing saved server URL")
                    return@launch
                }

                val useExternalServer = loginData.serverExternal.isNullOrBlank().not()

                // Returns the username on success. A null or blank result is handled as a failed
                // login.
                val username = SwyxLoginManager.completeSsoLoginFromEntraToken(
                    this@SwyxLoginActivity,
                    accessToken,
                    refreshToken.orEmpty(),
                    expiresInSeconds,
                    ssoServerUrl,
                    useExternalServer
                )
                // On success the order is: mark signed in, set the SSO flag, refresh the SIP
                // token, then connect the grid.
                if (!username.isNullOrBlank()) {
                    PreferencesManagerImpl(App.appContext).isSignedIn = true
                    markSsoSessionActive()
                    viewModel.refreshSipRegistrationToken()
                    // Both callbacks switch to the UI thread before touching Compose state or
                    // starting an activity.
                    GridConnectionManager.connectGrid(
                        this@SwyxLoginActivity.grid,
                        null,
                        {
                            runOnUiThread {
                                stopSsoLoading()
                                // The grid was just connected by this call, so startMainActivity
                                // must not connect it again.
                                startMainActivity(hasToConnectGrid = false)
                            }

                        },
                        {
                            // A failed grid connection undoes the sign-in: the flag is false again
                            // and the SSO session is cleared.
                            runOnUiThread {
                                stopSsoLoading()
                                Log.w(TAG, "SSO stepping-stone login failed", it)
                                PreferencesManagerImpl(App.appContext).isSignedIn = false
                                clearSsoSession()
                                viewModel.errorMessage.value = "SSO login failed"
                            }
                        }
                    )
                } else {
                    PreferencesManagerImpl(App.appContext).isSignedIn = false
                    clearSsoSession()
                    viewModel.errorMessage.value = "SSO login failed"
                    stopSsoLoading()
                }
            } catch (e: Exception) {
                isAuthError.value = false
                stopSsoLoading()
                PreferencesManagerImpl(App.appContext).isSignedIn = false
                clearSsoSession()
                Log.e(TAG, "SSO login failed", e)
                viewModel.errorMessage.value = "SSO login failed"
            }
        }
    }

    /**
     * Returns "null" for a missing token, "invalid" for fewer than two dot-separated parts, and
     * otherwise the decoded UTF-8 text of the middle part. Any decoding failure returns the
     * exception message instead of throwing.
     */
    private fun jwtClaimSummary(token: String?): String {
        if (token.isNullOrBlank()) return "null"

        return try {
            val parts = token.split(".")
            if (parts.size < 2) return "invalid"

            val payload = parts[1]
            // Token parts are base64url without padding, so the same flags are needed to decode
            // them.
            val decoded = Base64.decode(
                payload,
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
            String(decoded, Charsets.UTF_8)
        } catch (e: Exception) {
            "decode failed: ${e.message}"
        }
    }

    /**
     * Runs on Dispatchers.IO because execute blocks. It returns null when the config or verifier
     * is missing or the response fails, and otherwise the parsed token fields.
     */
    private suspend fun exchangeSsoCodeForAccessToken(code: String): SsoTokenResponse? = withContext(
        Dispatchers.IO) {
        val configStore = SwyxSsoConfigStore(this@SwyxLoginActivity)
        val authEndpoint = configStore.getAuthorizationEndpoint() ?: return@withContext null
        val clientId = configStore.getApplicationId() ?: return@withContext null
        val scope = "openid profile email offline_access api://$clientId/SwyxWare"
        // The token URL comes from the authorization URL by text replacement, so
        // "…/oauth2/authorize" becomes "…/oauth2/token". Every occurrence of "/authorize" is
        // replaced.
        val tokenEndpoint = authEndpoint.replace("/authorize", "/token")
        // A missing verifier means no matching authorization request was started on this device,
        // so no exchange is attempted.
        val codeVerifier = prefs.getString("swyx_sso_code_verifier", null)
            ?: return@withContext null

        Log.i(TAG, "SSO token endpoint=$tokenEndpoint")
        Log.i(TAG, "SSO token scope requested: $scope")
        Log.i(TAG, "SSO authorization endpoint=$authEndpoint")

        // client_id, redirect_uri and scope must repeat the values from the authorization request,
        // and code_verifier must be the one whose hash was sent as the challenge.
        val formBody = FormBody.Builder()
            .add("client_id", clientId)
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", getSsoRedirectUri())
            .add("scope", scope)
            .add("code_verifier", codeVerifier)
            .build()

        val request = Request.Builder()
            .url(tokenEndpoint)
            .post(formBody)
            .build()

        val response = OkHttpClient().newCall(request).execute()
        val body = response.body?.string()
        Log.d(TAG, "SSO token response code=${response.code}")
        // Removed once a response has arrived, whatever the status, so a verifier is never reused.
        prefs.edit().remove("swyx_sso_code_verifier").apply()

        if (!response.isSuccessful || body.isNullOrBlank()) {
            Log.w(TAG, "SSO token endpoint failed: code=${response.code}, body=${body.orEmpty()}")
            return@withContext null
        }

        // optString gives "" for a missing key, and ifBlank turns that into null. A missing
        // expires_in defaults to 3600 seconds.
        JSONObject(body).let { json ->
            return@withContext SsoTokenResponse(
                json.optString("access_token").ifBlank { null },
                json.optString("id_token").ifBlank { null },
                json.optString("refresh_token").ifBlank { null },
                json.optLong("expires_in", 3600L)
            )
        }
    }

    /**
     * 32 random bytes encode to 43 base64url characters without padding, the shortest verifier
     * length PKCE allows.
     */
    private fun generateCodeVerifier(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * A SHA-256 digest is 32 bytes, so the challenge is also 43 characters. It matches the S256
     * method sent in the URL.
     */
    private fun generateCodeChallenge(verifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * Picks the banner text, decides when the banner shows, sets the status bar colour to match,
     * and wraps the form body in the banner box.
     */
    @Composable
    fun LoginContent(loginViewModel: LoginViewModel, navController: NavHostController) {
        val colors = AppTheme.colors

        val networkStatus = loginViewModel.networkStatus

        val systemUiController = rememberSystemUiController()

        val isBannerUserDismissed = remember {
            mutableStateOf(false)
        }

        // Both addresses are observed here. Only when both are empty do the missing-settings
        // banner and the settings error state apply.
        val isServerEmpty = loginViewModel.internalServer.observeAsState().value.isNullOrEmpty() &&
                loginViewModel.externalServer.observeAsState().value.isNullOrEmpty()

        // The first matching case wins. Example: offline with a wrong password shows the
        // no-connection text. Online with an auth error shows the email text. Online with a
        // non-auth error but no servers shows the missing-settings text.
        val bannerText = when {
            !networkStatus -> stringResource(R.string.banner_no_connection)
            viewModel.errorMessage.value.isNotEmpty() &&
                    authError() -> stringResource(R.string.login_error_email)
            isServerEmpty -> stringResource(R.string.missing_server_settings_error)
            viewModel.errorMessage.value.isNotEmpty() -> stringResource(R.string.login_error_server)
            else -> null
        }

        val isNetworkError = !networkStatus

        // Online, a banner with text is always visible, because dismissing it clears the error
        // instead. Offline, a user dismissal hides it until the flag is reset.
        val isBannerVisibleEffective = bannerText != null &&
                (networkStatus || !isBannerUserDismissed.value)

        // Get context
        val context = LocalContext.current

        // Filled by checkSsoAvailable and passed to the body, where it decides whether the SSO
        // section is shown at all.
        val showCredentialsSSOLauncher = remember { mutableStateOf(false) }

        // Runs again whenever either server address changes, so the SSO section follows the
        // configured server.
        LaunchedEffect(
            loginViewModel.externalServer.observeAsState().value,
            loginViewModel.internalServer.observeAsState().value
        ) {
            checkSsoAvailable(loginViewModel, context, showCredentialsSSOLauncher)
        }

        LaunchedEffect(networkStatus) {
            clearNetworkErrorIfConnected(networkStatus, isBannerUserDismissed)
        }

        // The status bar takes the banner colour only while the banner is visible, and is
        // transparent otherwise.
        val statusBarColor = if (isBannerVisibleEffective)
            colors.system.colorError.light.value.toColor()
        else Color.Transparent

        val isDarkMode = AppTheme.isDark

        LaunchedEffect(isBannerVisibleEffective, isDarkMode) {
            applyStatusBarColor(systemUiController, statusBarColor, isDarkMode)
        }

        // Keyed on the attempt counter, so every password login runs dismissNetworkError again
        // with the dismissal flag.
        LaunchedEffect(loginAttemptCounter.value) {
            dismissNetworkError(isBannerUserDismissed)
        }

        // The content lambda gets a modifier that makes room for the banner. isProcessing is the
        // empty-servers flag and isSsoProcessing is the network status.
        FullTopColoredInfoBannerBox(
            visible = isBannerVisibleEffective,
            text = bannerText,
            color = colors.system.colorError.light.value.toColor(),
            textColor = colors.surface.base.value.toColor(),
            onDismiss = {
                onBannerDismissed(isNetworkError, this@SwyxLoginActivity, isBannerUserDismissed)
            },
            iconSize = 56.dp,
            iconPaddingEnd = 24.dp,
        ) { bannerPaddingModifier ->

            loginContentBody(
                loginViewModel = loginViewModel,
                isProcessing = isServerEmpty,
                navHostController = navController,
                isSsoProcessing = networkStatus,
                swyxLoginActivity = this@SwyxLoginActivity,
                context = context,
                isSsoLoginVisible = showCredentialsSSOLauncher,
                modifier = bannerPaddingModifier
            )

        }
    }

    // Offline, dismissing only hides the banner; for a login error it clears the error state.
    private fun onBannerDismissed(
        isNetworkError: Boolean,
        activity: SwyxLoginActivity,
        isBannerUserDismissed: MutableState<Boolean>
    ) {
        if (isNetworkError) {
            isBannerUserDismissed.value = true
        } else {
            // Clearing the message removes the login-error cases from bannerText, so the banner
            // disappears unless the servers are empty.
            activity.isAuthError.value = false
            activity.viewModel.errorMessage.value = ""
        }
    }

    /**
     * Builds the scrollable form: logo, terms, email and password fields, login button, an
     * optional SSO section, the server settings link and the forgot-password link.
     */
    @Composable
    internal fun loginContentBody(
        loginViewModel: LoginViewModel,
        swyxLoginActivity: SwyxLoginActivity,
        isProcessing: Boolean,
        modifier: Modifier,
        navHostController: NavHostController,
        isSsoProcessing: Boolean,
        context: Context,
        isSsoLoginVisible: MutableState<Boolean>
    ) {
        val keyboardController = LocalSoftwareKeyboardController.current
        val emailText = loginViewModel.email.observeAsState().value
        val hasEmail = emailText.isNullOrEmpty().not()
        // Each flag includes the one before, so the button needs a non-empty email and password
        // and at least one server address.
        // Every field is observed on each composition: a composable call inside && or || would run
        // only on some compositions.
        val passwordText = loginViewModel.password.observeAsState().value
        val internalServerText = loginViewModel.internalServer.observeAsState().value
        val externalServerText = loginViewModel.externalServer.observeAsState().value
        val hasEmailAndPassword = hasEmail && passwordText.isNullOrEmpty().not()
        // One server address is enough
        val hasCredentialsAndServer = hasEmailAndPassword &&
                (internalServerText.isNullOrEmpty().not() || externalServerText.isNullOrEmpty().not())
        // Example: email, password and an internal server filled, a supported version and online
        // gives true. Going offline or an old-server rejection disables the button.
        val isButtonEnable =
            if (hasCredentialsAndServer && isSupportedServerVersion.value) viewModel.networkStatus else false
        // True when no server is set, or when there is an error message that is not an auth error.
        // Example: BAD_SERVERNAME_OR_PORT turns the settings icon red and adds the dot,
        // BAD_PASSWORD does not.
        val isErrMsgVisible = isProcessing || (viewModel.errorMessage.value.length > 0 && authError().not())
        val logoAndProductNameModifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(0.dp, 0.dp, 0.dp, 16.dp)
            .hideKeyboardClickable(true, null, null, keyboardController, this@SwyxLoginActivity)

        Column(
            logoAndProductNameModifier,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The tap count lives only in composition, so it starts again at zero whenever the
            // login screen is recreated.
            val settingsClickState = remember { mutableStateOf(0) }
            // Remembered per controller, so recompositions do not create a new click lambda.
            val loginServerSettingsClick : () -> Unit = remember(navHostController) {
                {
                    onSecretTap(navHostController, settingsClickState)
                }
            }

            // Taps on the logo feed onSecretTap.
            LogoAndCompanyName(true, loginServerSettingsClick)

            TermsAndConditions(getPrimaryColor())

            Spacer(modifier = Modifier.height(32.dp))

            Column(modifier = Modifier.fillMaxWidth(),horizontalAlignment = Alignment.Start) {
                Email(loginViewModel.email)

                Spacer(modifier = Modifier.height(20.dp))

                Password(loginViewModel.password)
            }

            Spacer(modifier = Modifier.height(32.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Remembered with its inputs as keys, so the button gets the same lambda until the
                // keyboard controller or context changes.
                val loginClick : () -> Unit =remember(keyboardController,swyxLoginActivity,context) {
                    {
                        this@SwyxLoginActivity.loginClick(keyboardController, swyxLoginActivity, context)
                    }
                }

                LoginButton(isButtonEnable, loginClick)
            }

            // Hidden until checkSsoAvailable sets the flag, so there is no SSO button without an
            // SSO-capable server.
            if (isSsoLoginVisible.value) {
                Spacer(modifier = Modifier.height(24.dp))

                val onSsoLoginClick: () -> Unit = remember(keyboardController,swyxLoginActivity,context) {
                    {
                        this@SwyxLoginActivity.ssoClick(
                            keyboardController,
                            swyxLoginActivity,
                            context
                        )
                    }
                }

                SsoLoginSection(isSsoProcessing, onSsoLoginClick)
            }

            Spacer(modifier = Modifier.height(24.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.Start
            ) {
                ServerSettingsAction(navHostController,  isErrMsgVisible)
            }

            Spacer(modifier = Modifier.height(24.dp))

            val interactionSource = NoRippleInteractionSource()
            val forgotPasswordClick: () -> Unit = remember(keyboardController,swyxLoginActivity,loginViewModel,navHostController) {
                {
                    this@SwyxLoginActivity.forgotPasswordClick(keyboardController, swyxLoginActivity, loginViewModel, navHostController)
                }
            }

            TextButton(
                onClick = forgotPasswordClick,
                interactionSource = interactionSource
            ) {
                // The label uses the activity's primary colour.
                ssprLinkText(activity = swyxLoginActivity)
            }

            Spacer(modifier = Modifier.height(16.dp))
        }
    }

    // Seven taps open the developer menu.
    private fun onSecretTap(navController: NavHostController, tapCount: MutableState<Int>) {
        // Example: taps one to six only count, the seventh opens dev_menu and resets the count to
        // zero.
        tapCount.value++
        if (tapCount.value == 7) {
            navController.navigate("dev_menu")
            tapCount.value = 0
        }
    }

    private fun loginClick(
        keyboardController: SoftwareKeyboardController?,
        activity: SwyxLoginActivity,
        context: Context
    ) {
        // Loading is switched on before doLogin, and the loginResult observer switches it off
        // again.
        keyboardController?.hide()
        activity.viewModel.isLoading.value = true
        activity.doLogin(context)
    }

    private fun ssoClick(
        keyboardController: SoftwareKeyboardController?,
        activity: SwyxLoginActivity,
        context: Context
    ) {
        keyboardController?.hide()
        // Hides the keyboard before leaving for the browser.
        activity.launchSsoLogin(context)
    }

    private fun forgotPasswordClick(
        keyboardController: SoftwareKeyboardController?,
        activity: SwyxLoginActivity,
        viewModel: LoginViewModel,
        navController: NavHostController
    ) {
        keyboardController?.hide()
        // Clears any earlier reset result, so the fill-email screen opens without old loading or
        // error state.
        activity.viewModel.clearPasswordResetState()
        // The trimmed login email is copied only when no reset email exists yet, so an address
        // typed earlier in the reset flow is kept.
        if (activity.viewModel.emailForgotPassword.isBlank()) {
            val raw = viewModel.email.value.orEmpty()
            activity.viewModel.emailForgotPassword = raw.trim()
        }
        // launchSingleTop stops a double tap from stacking two fill-email screens.
        navController.navigate("forgot_fill_email_password") {
            launchSingleTop = true
        }
    }

    @Composable
    private fun RowScope.ssprLinkText(activity: SwyxLoginActivity) {
        Text(
            stringResource(R.string.login_sspr_link), color = activity.getPrimaryColor(),
            style = MaterialTheme.typography.body1
        )
    }


    /**
     * Username field. Line breaks are stripped both when the value is shown and when it changes,
     * so pasted text stays on one line. It turns red only for an auth error that has a message,
     * and Done hides the keyboard.
     */
    @Composable
    fun Email(email: MutableLiveData<String>) {

        val keyboardController = LocalSoftwareKeyboardController.current
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Username",
                color = AppTheme.colors.neutral.color900.value.toColor(),
                style = MaterialTheme.typography.body2
            )
            Spacer(
                modifier = Modifier
                    .height(8.dp)
            )
            // Single line text field for the username.
            OutlinedTextField(
                modifier = Modifier
                    .testTag("emailField")
                    .fillMaxWidth()
                    .height(56.dp),
                value = email.observeAsState().value.orEmpty().replace(Regex("[\n\r]"), ""),
                textStyle = MaterialTheme.typography.body1,
                onValueChange = { emailChanged(email, this@SwyxLoginActivity, it) },
                singleLine = true,
                leadingIcon = { Icon(imageVector = Icons.Filled.Person, contentDescription = null) },
                trailingIcon = { emailClearButton(email, this@SwyxLoginActivity) },
                isError = viewModel.errorMessage.value
                    .isNotEmpty() && authError(),
                shape = RoundedCornerShape(16.dp),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done
                ),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    textColor = AppTheme.colors.neutral.color900.value.toColor(),
                    backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
                    cursorColor = getPrimaryColor(),
                    leadingIconColor = AppTheme.colors.neutral.color600.value.toColor(),
                    trailingIconColor = AppTheme.colors.neutral.color600.value.toColor(),
                    unfocusedBorderColor = AppTheme.colors.neutral.color300.value.toColor(),
                    focusedBorderColor = getPrimaryColor(),
                    focusedLabelColor = getPrimaryColor(),
                    unfocusedLabelColor = AppTheme.colors.neutral.color600.value.toColor(),
                ),
                keyboardActions = KeyboardActions(onDone = { emailImeHide(keyboardController, this) }),
            )
        }
    }

    @Composable
    fun Password(password: MutableLiveData<String>) {
        val keyboardController = LocalSoftwareKeyboardController.current
        // rememberSaveable keeps the show-password choice across configuration changes.
        var passwordVisibleState by rememberSaveable { mutableStateOf(false) }
        // While the password is visible the off icon is shown, meaning a tap will hide it again.
        val passwordVisibleIcon = if (passwordVisibleState) {
            com.galvevik.vera.R.drawable.icon_view_visibility_off
        } else {
            com.galvevik.vera.R.drawable.icon_view_visibility_on
        }
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Password",
                style = MaterialTheme.typography.body2,
                color = AppTheme.colors.neutral.color900.value.toColor(),
            )
            Spacer(modifier = Modifier.height(8.dp))
            val shape = RoundedCornerShape(16.dp)
            // Line breaks are removed here as well as in passwordChanged, so even a value set
            // elsewhere shows on one line.
            val value = password.observeAsState().value.orEmpty().replace(Regex("[\n\r]"), "")
            // Same rule as the email field: red only when an auth error has a message.
            val isApplicationError = viewModel.errorMessage.value!!.isNotEmpty() && authError()
            OutlinedTextField(
                value = value,
                onValueChange = { passwordChanged(password, it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                textStyle = MaterialTheme.typography.body1,
                leadingIcon = {
                    Icon(
                        painterResource(com.galvevik.vera.R.drawable.icon_view_padlock),
                        contentDescription = "",
                        tint = AppTheme.colors.neutral.color900.value.toColor()
                    )
                },
                trailingIcon = {

                        IconButton(onClick = { passwordVisibleState = !passwordVisibleState }
                        ) {
                            Icon(
                                painter = painterResource(passwordVisibleIcon),
                                contentDescription = "",
                                tint = AppTheme.colors.neutral.color600.value.toColor()
                            )
                        }
                },
                visualTransformation = if (passwordVisibleState) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        keyboardController?.hide()
                    }
                ),
                isError = isApplicationError,
                singleLine = true,
                shape = shape,
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    textColor = AppTheme.colors.neutral.color900.value.toColor(),
                    focusedLabelColor = getPrimaryColor(),
                    backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
                    cursorColor = getPrimaryColor(),
                    focusedBorderColor = getPrimaryColor(),
                    unfocusedBorderColor = AppTheme.colors.neutral.color300.value.toColor(),
                    unfocusedLabelColor = AppTheme.colors.neutral.color600.value.toColor(),
                    trailingIconColor = AppTheme.colors.neutral.color600.value.toColor(),
                    leadingIconColor = AppTheme.colors.neutral.color600.value.toColor()
                ),
            )
        }
    }

    @Composable
    private fun passwordIconButton(state: MutableState<Boolean>, icon: Int) {
        val onClick = remember(state) { { passwordToggleVisibility(state) } }
        IconButton(
            onClick = onClick,
            content = { passwordIcon(icon) }
        )
    }

    private fun passwordToggleVisibility(state: MutableState<Boolean>) {
        state.value = !state.value
    }

    @Composable
    private fun passwordIcon(passwordVisibilityIcon: Int) {
        Icon(
            painterResource(id = passwordVisibilityIcon),
            null,
            tint = getPrimaryColor()
        )
    }

    private fun hideKeyboardOnDone(
        keyboardController: SoftwareKeyboardController?,
        keyboardActionScope: KeyboardActionScope
    ) {
        keyboardController?.hide()
    }
    /**
     * Any edit clears the error message and restores the supported-version flag, which enables the
     * login button again after a server-version rejection.
     */
    private fun passwordChanged(password: MutableLiveData<String>, newPassword: String){
        password.value = newPassword.replace("[\n\r]".toRegex(), "")
        viewModel.errorMessage.value = ""
        isSupportedServerVersion.value=true
    }

    /**
     * Filled button in the primary colour. While disabled it turns grey, and the label colour
     * follows the same enabled check.
     */
    @Composable
    private fun LoginButton(enabled: Boolean, onClick: () -> Unit) {
        val buttonShape = RoundedCornerShape(28.dp)
        val buttonColors = ButtonDefaults.buttonColors(
            backgroundColor = getPrimaryColor(),
            contentColor = AppTheme.colors.neutral.color50.value.toColor(),
            disabledBackgroundColor = AppTheme.colors.neutral.color300.value.toColor(),
            disabledContentColor = AppTheme.colors.neutral.color500.value.toColor()
        )
        val buttonElevation = ButtonDefaults.elevation(
            defaultElevation = 0.dp
        )
        Button(onClick = onClick, modifier = Modifier
            .fillMaxWidth()
            .height(56.dp), enabled = enabled, elevation = buttonElevation, shape = buttonShape, colors = buttonColors
        ) {
            Text(
                text = stringResource(R.string.login),
                style = MaterialTheme.typography.button,
                color = if (enabled) AppTheme.colors.neutral.color50.value.toColor() else AppTheme.colors.neutral.color500.value.toColor(),
                fontWeight = FontWeight.Bold
            )
        }
    }

    override fun onConnected() {
        Log.v(TAG, "AuthListener: Connected")
    }

    override fun onConnecting() {
        Log.v(TAG, "AuthListener: onConnecting")
    }

    override fun onDisconnected() {
        Log.v(TAG, "AuthListener: onDisconnected")
    }

    /**
     * Posted to the main thread because it writes Compose and view-model state.
     */
    override fun onError(error: GridError?) {
        Log.e(TAG, "AuthListener error: ${error?.errorMessage}")
        CoroutineScope(Dispatchers.Main).launch {
            // An auth error that is already showing keeps its message, so a later grid error does
            // not replace the wrong-password feedback.
            if (isAuthError.value) {
                return@launch
            }
            isAuthError.value = false
            viewModel.errorMessage.value = error?.errorMessage ?: "Server error"
        }
    }

    // Fixed colour for the neutral flavor while the first run has not completed
    @Composable
    private fun getPrimaryColor(): Color {
        if ("swyx".contains("neutral", true) && prefs.getBoolean("first_run_key", true)) {
            return Color(0xFF00B37D)
        }
        // Theme brand shade used for buttons, links, the cursor and focus borders on this screen.
        return AppTheme.colors.brand.color600.value.toColor()
    }

    @Composable
    private fun getTintColor(): Color {
        if ("swyx".contains("neutral", true) && prefs.getBoolean("first_run_key", true)) {
            return Color(0xFF9BDCC1)
        }
        return AppTheme.colors.brand.color300.value.toColor()
    }

    @Synchronized
    private fun startMainActivity(hasToConnectGrid: Boolean) {
        // Sends the Login event before any navigation.
        AutoEventManager.sendEvent(AutoMessageEvent.Login)

        if (hasToConnectGrid) {
            // The password path passes true. The SSO path passes false because it already
            // connected the grid.
            GridConnectionManager.connectGrid(grid)
        }


        if (prefs.getBoolean(ROUTES.FIRST_APP_RUN_KEY, true)) {

            // commit writes at once, before finish, so the next login screen starts at login
            // instead of welcome.
            prefs.edit().putBoolean(ROUTES.FIRST_APP_RUN_KEY, false).commit()
        }

        if (mainActivityIntent == null) {
            Log.d(TAG, "startMainActivity() called")
            mainActivityIntent = Intent(this, SwyxMainActivity::class.java)
            viewModel.isLoading.value = false
            startActivity(mainActivityIntent)
            // Finishing removes the login screen, so back from the main screen does not return
            // here.
            finish()
        } else {
            Log.d(TAG, "startMainActivity() already called")
        }
    }

    /**
     * Clears any old error, bumps the attempt counter and drops any SSO session before handing
     * email, password and prefs to the view model.
     */
    private fun doLogin(context: Context) {
        isAuthError.value = false
        viewModel.errorMessage.value = ""

        // Increment the counter to trigger a new authentication attempt
        loginAttemptCounter.value += 1

        // Ends any SSO session before a password login, so the two sign-in kinds never overlap.
        clearSsoSession()
        // Reset so the loginResult observer handles this attempt's result.
        isSsoLoginInProgress = false

        viewModel.login(context, prefs)
    }

    private fun authError(): Boolean {
        return isAuthError.value
    }

    /**
     * Replaces any dialog on screen, because only one dialog state is held.
     */
    private fun showLoginError(errorTitle: String, errorDescription: String) {
        activeDialog = LoginDialogState.LoginError(errorTitle, errorDescription)
    }

    /**
     * Shows the boot-permission dialog only when the permission is missing, no denial is pending
     * and no other dialog is up. This stops it from covering a login error.
     */
    private fun verifyBootPermissions() {
        if (!Permission.checkBootPermission(this) && !showDialog && activeDialog == null) {
            activeDialog = LoginDialogState.BootPermissions
        }
    }

    // Override the onRequestPermissionsResult method to handle the permission request result
    // Callback method called when the user responds to a permission request

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Check if the request code matches the login permission request code
        if (requestCode == Permission.PERMISSIONS_REQUEST) {
            // showDialog works as a latch: once a denial has been found, later results are ignored
            // until a button on the dialog resets it.
            if (!showDialog) {
                // Loop through the requested permissions to check if all required permissions are granted
                for (x in permissions.indices) {
                    // If any permission is denied, show the permission denial notice dialog and log it to analytics
                    if ((grantResults[x] == PackageManager.PERMISSION_DENIED) && permissions[x] != Manifest.permission.BLUETOOTH_CONNECT) {
                        // A denied BLUETOOTH_CONNECT on its own never sets this. Only the first
                        // other denial is logged before the loop stops.
                        showDialog = true
                        Permission.logAnalytics(this, permissions[x])
                        break
                    }
                }

                if (showDialog) {
                    activeDialog = LoginDialogState.PermissionDenied
                }
            }
        } else {
            // Log a warning if the request code does not match any of the expected codes
            Log.w(TAG, "Invalid permission request! this should never happens.")
        }
    }

    // Method to handle the registration status event received from the event bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(phoneStatus: Integer) {
        // EventBus picks the handler by parameter type, so Integer status events come here. Only
        // the registered and error statuses push the softphone's server user agent to the view
        // model.
        if (phoneStatus.toInt() == SoftphoneConstants.PHONE_STATUS_REGISTERED
            || phoneStatus.toInt() == SoftphoneConstants.PHONE_STATUS_ERROR
        ) {
            Log.d(TAG, "Server user agent " + SoftphoneWrapper.serverUserAgent)
            swyxSoftPhoneViewModel.updateServerUserAgent(SoftphoneWrapper.serverUserAgent)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(softPhoneCustomError: SoftphoneWrapper.SoftphoneCustomError) {
        // Version 0 sends the version observer in onCreate down the device-limit path: a dialog
        // without a title, the softphone killed, and a logout.
        swyxSoftPhoneViewModel.setSwyxServerVersion(0)

    }

    /**
     * Method that stops the phone.
     */
    private fun stopPhoneControl() {
        Log.d(TAG, "stopPhone()")
        SoftphoneWrapper.stopPhone()
    }


    override fun onUmcInstallationJoin() { /* Not used in this view */
    }

    override fun onNetworkDisconnected() {
    }

    override fun onGetUsername(username: String?) { /* Not used in this view */
    }

    /**
     * These strings must equal the literals registered in navigationGraphBuilder and used in
     * navigate calls.
     */
    object ROUTES {
        const val WELCOME = "welcome"
        const val LOGIN_ROUTE = "login"
        const val SERVER_SETTINGS_ROUTE = "server_settings"
        const val FORGOT_PASSWORD_ROUTE = "forgot_password"
        const val FORGOT_PASSWORD_FILL_EMAIL_ROUTE = "forgot_fill_email_password"
        const val DEV_MENU_ROUTE = "dev_menu"
        /**
         * The same key as FIRST_RUN_KEY, so writing it here changes NavigationGraph's start
         * screen.
         */
        const val FIRST_APP_RUN_KEY: String = "first_run_key"
    }

    /**
     * Each case maps to one composable in LoginDialogHost. LoginError carries its own text, and a
     * blank title means no title.
     */
    private interface LoginDialogState {
        data object PermissionDenied : LoginDialogState
        data object BootPermissions : LoginDialogState
        data class LoginError(
            val title: String,
            val description: String
        ) : LoginDialogState
    }

    /**
     * Token fields are null when the JSON value is missing or blank. expiresIn is in seconds.
     */
    private data class SsoTokenResponse(
        val accessToken: String?,
        val idToken: String?,
        val refreshToken: String?,
        val expiresIn: Long
    )

    /**
     * Resets both flags, so password results are handled again and the spinner stops.
     */
    private fun stopSsoLoading() {
        isSsoLoginInProgress = false
        viewModel.isLoading.value = false
    }

    /**
     * apply writes in the background, and the flag is read only later.
     */
    private fun markSsoSessionActive() {
        prefs.edit()
            .putBoolean("is_sso_session", true)
            .apply()
    }

    /**
     * commit writes the flag at once, before LogoutUtils or a new login runs. It also resets the
     * stored Entra refresh token.
     */
    private fun clearSsoSession() {
        prefs.edit()
            .putBoolean("is_sso_session", false)
            .commit()
        SessionManager(this).resetEntraRefreshToken()
        Log.d(TAG, "SSO session cleared")
    }

    companion object {
        private val TAG = SwyxLoginActivity::class.java.simpleName
        private const val SWYX_SSO_STATE_PREF_KEY = "swyx_sso_state"
        private const val SWYX_SSO_CODE_VERIFIER_PREF_KEY = "swyx_sso_code_verifier"
        private const val SWYX_SSO_REDIRECT_SCHEME = "swyxware"
        private const val SWYX_SSO_REDIRECT_HOST = "auth"
        /**
         * These equal the welcome and login route strings, which NavigationGraph uses as start
         * destinations.
         */
        const val LOGIN_DESTINATION = "login"
        const val WELCOME_DESTINATION = "welcome"
        const val FIRST_RUN_KEY = "first_run_key"

        // Clear button shown in the email field while it holds non-blank text
        @Composable
        private fun emailClearButton(
            data: MutableLiveData<String>,
            activity: SwyxLoginActivity,
        ) {
            // Shown only for non-blank text, so an empty field has no clear button.
            val email = data.value.orEmpty()
            if (email.isNotBlank()) {
                IconButton(
                    onClick = {
                        emailClear(data, activity)
                    },
                    content = {
                        Icon(
                            painter = painterResource(com.galvevik.vera.R.drawable.ic_close),
                            contentDescription = "clear",
                            tint = AppTheme.colors.neutral.color600.value.toColor(),
                        )
                    }
                )
            }
        }

        private fun emailClear(
            data: MutableLiveData<String>,
            activity: SwyxLoginActivity,
        ) {
            // Clearing the field also clears any error message, so the banner and the red state go
            // away.
            data.value = ""
            activity.viewModel.errorMessage.value = ""
        }

        private fun emailImeHide(controller: SoftwareKeyboardController?, actions: KeyboardActionScope) {
            controller?.hide()
        }

        // Content of the Microsoft sign-in button
        @Composable
        fun RowScope.SsoLoginButtonContent(activity: SwyxLoginActivity) {
            Icon(
                painter = painterResource(com.galvevik.vera.R.drawable.ic_microsoft),
                contentDescription = null,
                tint = activity.getPrimaryColor()
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = "MICROSOFT",
                style = MaterialTheme.typography.button,
                fontWeight = FontWeight.Bold,
            )
        }

        /**
         * The same cleanup as passwordChanged: line breaks removed, error cleared, version flag
         * restored.
         */
        private fun emailChanged(
            data: MutableLiveData<String>,
            activity: SwyxLoginActivity,
            it: String
        ) {
            data.value = it.replace(Regex("[\n\r]"), "")
            activity.viewModel.errorMessage.value = ""
            activity.isSupportedServerVersion.value = true
        }
    }
}

// Registers the login-flow destinations on the navigation graph.
fun SwyxLoginActivity.navigationGraphBuilder(
    controller: NavHostController,
    activity: SwyxLoginActivity,
    model: SwyxLoginViewModel,
    navGraph: NavGraphBuilder
) {

    // Route strings here must match ROUTES and the navigate calls. The login route is drawn by the
    // activity's LoginContent, and the others by shared screens.
    navGraph.apply {
        composable("welcome") {
            OnBoardingScreen(controller)
        }
        composable("login") {
            activity.LoginContent(
                model,
                controller
            )
        }
        composable("server_settings") {
            ServerSettingsScreen(
                loginViewModel = model,
                navController = controller
            )
        }
        // Confirmation screen. Returning to login pops back to login and keeps it, and also clears
        // the typed reset email. Change email pops one entry, back to the fill-email screen that
        // opened this one.
        composable("forgot_password") {
            ForgotPasswordScreen(
                loginViewModel = model,
                navController = controller,
                onReturnToLogin = {
                    // Reset the flow and the entered e-mail before going back to login
                    model.clearPasswordResetState()
                    model.emailForgotPassword = ""
                    controller.popBackStack("login", false)
                },
                onChangeEmail = {
                    model.clearPasswordResetState()
                    controller.popBackStack()
                }
            )
        }

        composable("forgot_fill_email_password") {
            // Reads the reset state on each composition, so the loading flag and the error message
            // follow the view model.
            val resetState = model.passwordResetState.value

            val isLoading = resetState is SwyxLoginViewModel.PasswordResetUiState.Loading
            val errorMessage = (resetState as? SwyxLoginViewModel.PasswordResetUiState.Error)?.message

            // On submit a password reset is requested. Only its success callback moves on to
            // forgot_password, so a failure stays on this screen through errorMessage.
            ForgotPasswordFillEmailScreen(
                loginViewModel = model,
                navController = controller,
                isLoading = isLoading,
                errorMessage = errorMessage,
                onReturnToLogin = {
                    // Clear the reset state before returning to login
                    model.clearPasswordResetState()
                    controller.popBackStack("login", false)
                },
                onSubmit = { email ->
                    model.requestPasswordReset(email) {
                        // Success callback: show the confirmation screen
                        controller.navigate("forgot_password") {
                            // Keeps a repeated success from stacking a second confirmation screen.
                            launchSingleTop = true
                        }
                    }
                }
            )
        }
        // Reached only through seven logo taps in onSecretTap.
        composable("dev_menu") {
            DevSettingScreen(
                navController = controller,
                activity = activity
            )
        }
    }
}
