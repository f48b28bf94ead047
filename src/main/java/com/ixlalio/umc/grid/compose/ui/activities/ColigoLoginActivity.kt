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

class ColigoLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {

    companion object {
        const val USER_EMAIL = "user_email"
        private const val OPERATOR_RESET_PASSWORD_URL = "https://operator.provider.example/site/resetpasswordform"
        val TAG = ColigoLoginActivity::class.java.simpleName
        private const val FIRST_RUN_KEY = "first_run_key"
        private const val MY_PREFS = "MyPrefs"
    }

    private enum class LoginDialog { BOOT_PERMISSIONS, PERMISSION_DENIED, MISSING_MOBILE_SUBSCRIPTION, STORAGE_CHANGE_INFO }

    var isAuthError = mutableStateOf(false)
    lateinit var viewModel: LoginViewModel
    private val networkViewModel by viewModels<NetworkViewModel>()
    private var showDialog = false
    private lateinit var prefs: SharedPreferences
    private lateinit var mySharedPreferences: SharedPreferences
    private var mainActivityIntent: Intent? = null
    private var loginAttemptCounter = mutableStateOf(0)
    /**
     * Held in Compose state so that setting it recomposes LoginDialogHost.
     */
    private var activeDialog by mutableStateOf<LoginDialog?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.apply(this)
        setContentView(com.galvevik.vera.R.layout.activity_login_compose)
        // The factory creates the instance directly rather than through a ViewModelStore, so every
        // onCreate gets a fresh LoginViewModel.
        viewModel = ViewModelProvider.AndroidViewModelFactory(application).create(LoginViewModel::class.java)
        prefs = getSharedPreferences("com.ixlalio.umca", MODE_PRIVATE)
        mySharedPreferences = getSharedPreferences(MY_PREFS, MODE_PRIVATE)
        val email = mySharedPreferences.getString(USER_EMAIL, "")
        // With no saved email this is an empty string, never null.
        viewModel.email.value = email

        // Data left in the old Hawk storage is handled off the main thread and the user is informed
        if (HawkDetectionHelper.doesHawkPrefsExist(App.getAppContext())) {
            // Deletion runs on the IO dispatcher and is not awaited, so the info dialog below may
            // show before the old data is gone.
            lifecycleScope.launch(Dispatchers.IO) {
                HawkDetectionHelper.deleteHawkPrefs(App.getAppContext())
            }
            showLocalStorageChangeInfo()
        }
        setContent {
            VeraTheme {
                val navController = rememberNavController()
                AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
                    Scaffold(
                        backgroundColor = AppTheme.colors.surface.base.value.toColor()
                    ) {
                        NavigationGraph(navController, viewModel)
                    }
                    // Placed after the Scaffold so the dialog host draws on top of the navigation
                    // content.
                    LoginDialogHost()
                }

            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the boot permissions are checked again each time the activity
        // returns to the foreground.
        verifyBootPermissions()
    }

    override fun onStart() {
        super.onStart()
        // Subscriptions are made in onStart and removed in onStop, so callbacks arrive only while
        // the activity is visible.
        grid.connectionManager.subscribe(this)
        grid.connectionManager.getLastLoggedUsername(this)
        grid.installationManager.subscribe(this)
    }

    override fun onStop() {
        super.onStop()
        grid.connectionManager.unsubscribe(this)
        grid.installationManager.unsubscribe(this)
    }

    @Composable
    fun NavigationGraph(navController: NavHostController, viewModel: LoginViewModel) {
        // Starts as null, so the first destination ("login") can never trigger a reset.
        var currentDestinationRoute by remember { mutableStateOf<String?>(null) }
        // Keyed on navController; if the controller changes, the old listener is removed and a new
        // one is added, so only one is ever registered.
        DisposableEffect(navController) {
            val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
                val destinationRoute = destination.route
                // Leaving the developer menu resets the activity
                if (currentDestinationRoute == "dev_menu" && destinationRoute != "dev_menu") {
                    resetActivity()
                }
                // Updated only after the check, so the comparison above always sees the previous
                // route.
                currentDestinationRoute = destinationRoute
            }
            navController.addOnDestinationChangedListener(listener)

            onDispose {
                navController.removeOnDestinationChangedListener(listener)
            }
        }
        NavHost(
            navController = navController, startDestination = "login"
        ) {
            composable("login") { LoginScreen(this@ColigoLoginActivity, viewModel, navController) }
            composable("server_settings") { ServerSettingsScreen(viewModel, navController) }
            composable("dev_menu") { DevMenuScreen(navController, this@ColigoLoginActivity) }
        }
    }

}
