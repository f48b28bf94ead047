/*
 * Sets up the process-wide application object: it configures server endpoints, logging, crash
 * reporting, image loading and the Compose theme at startup, then reacts to process lifecycle and
 * network events. Shared state sits in the companion object: appContext, the network tracker and a
 * coroutine scope used by both the lifecycle observer and network callbacks. Coming to the
 * foreground or changing network triggers a forced login. Losing the active network kills the
 * softphone. Going to the background clears the login unless an SSO session is detected, and SSO
 * sessions are restored rather than logged in again.
 */
package com.ixlalio.umca

import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.util.DebugLogger
import com.galvevik.vera.R
import com.galvevik.vera.grid.ConnectivityInfo
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.application.GridApplication
import com.galvevik.vera.grid.configuration.ConfigurationBuilder
import com.galvevik.vera.grid.configuration.Endpoint
import com.galvevik.vera.grid.database.DataManager
import com.galvevik.vera.swyx.login.LoginState
import com.ixlalio.umc.android_auto.utils.AutoEventManager
import com.ixlalio.umc.android_auto.utils.AutoMessageEvent
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.galvevik.vera.swyx.repository.datastorage.ServerLoginDataProvider
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.ixlalio.umc.calls.SoftphoneWrapper
import com.ixlalio.umc.grid.compose.ui.theme.ThemePreferences
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.ui.theme.repository.PictogramsRepository
import com.ixlalio.umc.grid.compose.ui.theme.repository.ThemeRepository
import com.ixlalio.umc.helper.NotificationHelper
import com.ixlalio.umc.services.InitializationService
import com.ixlalio.umc.statusreporter.providers.ContinuousLogsProvider
import com.ixlalio.umc.swyx.chat.stepping_stone.GridConnectionManager
import com.ixlalio.umc.swyx.utils.AppearOfflineManager
import com.ixlalio.umc.telecom_stable.TCallRepo
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicReference
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import network.NetworkStatusTracker

class App : GridApplication(), ImageLoaderFactory, NetworkStatusTracker.NetworkChangeListener {

    /**
     * Built on first access and then reused for the lifetime of this App instance.
     */
    val callRepository : TCallRepo by lazy { TCallRepo() }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate()")

        // Must be assigned before anything else, because initServices, login and isSsoSession all
        // read the lateinit appContext and would throw if it were still unset.
        appContext = applicationContext
        InitializationService.terminate(appContext)
        DataStoreManager.init(applicationContext)

        // The grid configuration is set before initServices hands the context to GridProvider, so
        // the provider already has its endpoints at that point.
        initGridConfiguration()
        initServices()
        initLogsObtaining()
        initFirebaseCrashlytics()
        FirebaseApp.initializeApp(this)

        // The token is requested only so a failure can be logged. A successful result is not used
        // here.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Fetching FCM registration token failed", task.exception)
            }
        }

        // The observer's onStart reads networkStatusTracker. ProcessLifecycleOwner only reaches
        // the started state after Application.onCreate returns, so the tracker assigned just below
        // is set by then.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        networkStatusTracker = NetworkStatusTracker.getInstance(appContext)
        networkStatusTracker.subscribeNetworkListener()
        networkStatusTracker.subscribeNetworkChangeListener(this)

        // Load design tokens and pictograms from res/raw into the Compose theme layer.
        ThemeRepository.load(appContext, R.raw.values_4_9_3)
        // The design key depends on both the brand and the resolved dark-mode setting. It must be
        // set after ThemeRepository.load has read the token file.
        val brand = Brand.findBrandByBuildName("swyx")
        val themeMode = ThemePreferences.getThemeMode(appContext)
        val isDark = ThemePreferences.resolveDarkTheme(appContext, themeMode)
        val designKey = brand.designKeyName(isDark)

        ThemeRepository.setActiveThemeKey(designKey)
        PictogramsRepository.load(appContext, brand.pictogramsRawRes)
    }

    private fun initFirebaseCrashlytics() {
        // This uses a case-insensitive contains. A build type of "devRelease" therefore disables
        // crash reporting, yet initLogsObtaining, which compares with equals, still silences the
        // loggers for that same type.
        val isCrashReportingEnabled = !BuildConfig.BUILD_TYPE.contains("dev", ignoreCase = true)

        Log.d(TAG, "FirebaseCrashlytics enabled $isCrashReportingEnabled")

        if (isCrashReportingEnabled) {
            // Reports left unsent from earlier runs are discarded whenever collection is being
            // enabled.
            FirebaseCrashlytics.getInstance().deleteUnsentReports()
        }

        // Turn OFF sending crash data to Firebase in dev mode
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(isCrashReportingEnabled)

        // Turn OFF sending analytics data to Firebase
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false)
    }

    private fun initGridConfiguration() {
        // runBlocking reads the stored flag synchronously, so the endpoint is chosen before
        // onCreate continues. A missing key defaults to false and selects the main endpoint.
        val useAcceptance = runBlocking { DataStoreManager.getBoolean("use_acceptance_key", false) }
        val mainEndpoint = if (useAcceptance) {
            Endpoint("acceptance.server.example", "Main server", true)
        } else {
            Endpoint("main.server.example", "Main server", true)
        }
        // The meetings endpoint is the same whichever main endpoint was chosen.
        val meetingsEndpoint = Endpoint("https://conference.example/", "Meetings", true)

        GridProvider.INSTANCE.setConfiguration(
            ConfigurationBuilder()
                .setMainEndpoint(mainEndpoint)
                .setMeetingsEndpoint(meetingsEndpoint)
                .build()
        )
    }

    private fun initLogsObtaining() {
        if (!BuildConfig.BUILD_TYPE.equals("dev", ignoreCase = true)) {
            // These java.util.logging levels are switched off for every build type other than
            // exactly "dev", ignoring case.
            Logger.getLogger("System.out").setLevel(Level.OFF)
            Logger.getLogger("okhttp3.OkHttpClient").setLevel(Level.OFF)
            Logger.getLogger("okhttp3.OkHttp").setLevel(Level.OFF)
            Logger.getLogger("okhttp3").setLevel(Level.OFF)
        }

        // The isInitialized and isStarted checks make this block idempotent, so running it again
        // neither re-initializes nor restarts the provider.
        executor.execute {
            val logsProvider = ContinuousLogsProvider.INSTANCE
            if (!logsProvider.isInitialized) {
                logsProvider.initialize(applicationContext)
            }
            if (!logsProvider.isStarted) {
                logsProvider.start()
            }
        }
    }

    override fun newImageLoader(): ImageLoader {
        // Coil calls this factory when it first needs its singleton loader. The memory cache takes
        // 20% of the app's available memory, and the disk cache is capped at 5 * 1024 * 1024 =
        // 5,242,880 bytes under cacheDir/image_cache.
        return ImageLoader.Builder(this)
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.2).build() }
            .diskCache {
                // With respectCacheHeaders(false) below, cached images are reused regardless of
                // the HTTP cache headers the server sends.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(5 * 1024 * 1024)
                    .build()
            }
            .logger(DebugLogger())
            .respectCacheHeaders(false)
            .build()
    }

    /**
     * The login runs on the IO-backed applicationScope, so this callback returns without waiting
     * for it.
     */
    override fun onNetworkTypeChange() {
        Log.d(TAG, "onNetworkTypeChange() -> force reconnect")
        applicationScope.launch { AppLifecycleObserver.login(true) }
    }

    override fun onActiveNetworkLost() {
        Log.d(TAG, "onActiveNetworkLost() -> kill softphone")
        SoftphoneWrapper.killSoftphone(false)
    }

    /**
     * Only onStart and onStop do any work. The other overrides just delegate to the defaults.
     */
    class AppLifecycleObserver : DefaultLifecycleObserver {

        override fun onCreate(owner: LifecycleOwner) {
            super.onCreate(owner)
        }

        override fun onDestroy(owner: LifecycleOwner) {
            super.onDestroy(owner)
        }

        override fun onPause(owner: LifecycleOwner) {
            super.onPause(owner)
        }

        override fun onResume(owner: LifecycleOwner) {
            super.onResume(owner)
        }

        override fun onStart(owner: LifecycleOwner) {
            Log.d(TAG, "Enter foreground -> start login")
            // Both the companion flag and the AppStateHolder value are updated together, so
            // readers of either see the same foreground state.
            isAppInForeground = true
            AppStateHolder.isAppInForeground.value = true
            networkStatusTracker.subscribeNetworkListener()

            // The login is forced, and a non-SSO forced login with no calls kills the softphone
            // and clears the login. For that reason it is skipped entirely while a call exists or
            // an invite is awaited.
            if (!SoftphoneWrapper.hasCalls() && !SoftphoneWrapper.isWaitingForInvite()) {
                applicationScope.launch { login(true) }
            } else {
                Log.d(TAG, "Call/invite active -> skip foreground login")
            }
        }

        override fun onStop(owner: LifecycleOwner) {
            Log.d(TAG, "Enter background")
            isAppInForeground = false
            AppStateHolder.isAppInForeground.value = false

            // An active SSO session is kept when the app goes to background.
            if (!isSsoSession()) {
                SwyxLoginManager.clearLogin()
            } else {
                Log.d(TAG, "SSO session active -> skip clearLogin() on background")
            }
        }

        companion object {
            /**
             * Does nothing unless the user is signed in. An SSO session restores its runtime
             * session and returns. Otherwise the softphone is killed when there are no calls, and
             * a fresh login runs if there are no calls or forceLogin is true. The actual network
             * work is launched on applicationScope, so this function returns before login
             * finishes.
             */
            fun login(forceLogin: Boolean = false) {
                Log.d(TAG, "login(forceLogin=$forceLogin) called")
                // The loading indicator is raised only under the appear-offline preference. The
                // failure branches below lower it again.
                if (AppearOfflineManager.getAppearOfflinePreference()) {
                    AppearOfflineManager.setLoading(true)
                }
                val preferencesManager = PreferencesManagerImpl(appContext)
                if (preferencesManager.isSignedIn) {
                    val isSsoSession = isSsoSession()
                    Log.d(TAG, "isSsoSession $isSsoSession")
                    if (isSsoSession) {
                        Log.d(TAG, "SSO session -> restore runtime session")
                        val swyxLoginData = ServerLoginDataProvider.getSwyxLoginData(appContext)
                        // The external server is preferred. For example, a blank external value
                        // with a non-blank internal one picks the internal URL, and
                        // useExternalServer is then false.
                        val serverUrl = swyxLoginData.serverExternal.takeIf { it.isNotBlank() }
                            ?: swyxLoginData.serverInternal.takeIf { it.isNotBlank() }
                        if (serverUrl.isNullOrBlank()) {
                            Log.w(TAG, "SSO session restore failed: missing server URL")
                            AppearOfflineManager.setLoading(false)
                            return
                        }

                        applicationScope.launch {
                            val restored = SwyxLoginManager.restoreSsoRuntimeSession(
                                context = appContext,
                                serverUrl = serverUrl,
                                useExternalServer = swyxLoginData.serverExternal.isNotBlank(),
                                forceReconnect = forceLogin
                            )
                            // A failed restore lowers the loading state and skips the grid
                            // connection and SIP registration.
                            if (!restored) {
                                AppearOfflineManager.setLoading(false)
                                return@launch
                            }

                            val grid = GridProvider.INSTANCE.obtain(appContext)
                            GridConnectionManager.connectGrid(grid)

                            // After the grid connects, SIP registration starts only under the
                            // appear-offline preference. Otherwise this device is marked as not
                            // taking calls.
                            if (AppearOfflineManager.getAppearOfflinePreference()) {
                                AppearOfflineManager.setLoading(true)
                                AppearOfflineManager.initSipRegistration(forceLogin)
                            } else {
                                AppearOfflineManager.setLoading(false)
                                AppearOfflineManager.callsAvailableOnThisDevice = false
                            }
                        }
                        return
                    }
                    // The softphone is killed only when no call exists, so an ongoing call is
                    // never torn down here.
                    if (!SoftphoneWrapper.hasCalls()) {
                        Log.d(TAG, "killSoftphone() before login, skipping beeping sound")
                        SoftphoneWrapper.killSoftphone(false)
                    }
                    // The three cases work out as follows: no calls means a kill and a login;
                    // calls with forceLogin means a login without a kill; calls without forceLogin
                    // means nothing happens.
                    if (!SoftphoneWrapper.hasCalls() || forceLogin) {
                        SwyxLoginManager.clearLogin()
                        val swyxLoginData = ServerLoginDataProvider.getSwyxLoginData(appContext)
                        // With no network, nothing is launched and the loading state set above is
                        // reset in the else branch.
                        if (networkStatusTracker.networkStatus.value) {
                            if (AppearOfflineManager.getAppearOfflinePreference()) {
                                AppearOfflineManager.setLoading(true)
                            }
                            // This emits Connecting, then collects every login state from the
                            // flow. Each OK connects the grid, and any other state lowers loading
                            // and marks calls unavailable on this device.
                            applicationScope.launch {
                                Log.d(TAG, "doPnsSwyxwareLogin()")
                                AutoEventManager.sendEvent(AutoMessageEvent.Connecting)
                                try {
                                    SwyxLoginManager.doPnsSwyxwareLogin(
                                        context = appContext,
                                        serverLoginData = swyxLoginData,
                                        clearCache = false,
                                        retryAttempt = 0,
                                        forceLogin = forceLogin
                                    ).collect { state ->
                                        if (state == LoginState.OK) {
                                            AutoEventManager.sendEvent(AutoMessageEvent.Connected)
                                            val grid = GridProvider.INSTANCE.obtain(appContext)
                                            GridConnectionManager.connectGrid(grid)
                                            if (AppearOfflineManager.getAppearOfflinePreference()) {
                                                AppearOfflineManager.initSipRegistration()
                                            } else {
                                                AppearOfflineManager.setLoading(false)
                                                AppearOfflineManager.callsAvailableOnThisDeviceState.value = false
                                            }

                                        } else {
                                            AppearOfflineManager.setLoading(false)
                                            AppearOfflineManager.callsAvailableOnThisDeviceState.value = false
                                        }
                                    }
                                } catch (e: UnknownHostException) {
                                    // Only UnknownHostException is handled here. It lowers the
                                    // loading state without changing call availability.
                                    Log.d(TAG, e.toString())
                                    AppearOfflineManager.setLoading(false)
                                }
                            }
                        } else {
                            Log.d(TAG, "Login can't be performed - no internet")
                            AppearOfflineManager.setLoading(false)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The getter returns the same constant authority string on every read.
         */
        val appAuthority: String
            get() = "com.ixlalio.umca.swyx.provider"
        /**
         * Assigned in onCreate and read by the lifecycle observer and login.
         */
        private lateinit var networkStatusTracker: NetworkStatusTracker

        val TAG: String = App::class.java.simpleName
        const val IS_SSO_SESSION_KEY = "is_sso_session"

        /**
         * The private setter means only code inside App, here the observer's onStart and onStop,
         * changes this value.
         */
        var isAppInForeground: Boolean = false
            private set

        /**
         * Holds the single cached NotificationHelper handed out by obtainNotificationHelper.
         */
        private val notificationHelper = AtomicReference<NotificationHelper>()

        lateinit var appContext: Context
            private set

        private val lifecycleObserver = AppLifecycleObserver()

        /**
         * SupervisorJob keeps one failing login coroutine from cancelling the other children of
         * this scope.
         */
        private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)


        /**
         * The first call builds the helper from ctx and caches it. Later calls return the cached
         * helper and ignore their ctx.
         */
        fun obtainNotificationHelper(ctx: Context): NotificationHelper {
            var nh = notificationHelper.get()
            if (nh == null) {
                nh = NotificationHelper(ctx)
                notificationHelper.set(nh)
            }
            return nh
        }

        /**
         * Gives appContext to the grid provider, connectivity info and both data managers. It
         * relies on appContext already being set.
         */
        fun initServices() {
            GridProvider.INSTANCE.onContextCreate(appContext)
            ConnectivityInfo.INSTANCE.onContextCreate(appContext)
            DataManager.MEMORY.onContextCreate(appContext)
            DataManager.FILESYSTEM.onContextCreate(appContext)
        }

        /**
         * Calls onContextDestroy on the same four components that initServices set up, in the same
         * order.
         */
        fun killServices() {
            GridProvider.INSTANCE.onContextDestroy()
            ConnectivityInfo.INSTANCE.onContextDestroy()
            DataManager.MEMORY.onContextDestroy()
            DataManager.FILESYSTEM.onContextDestroy()
        }

        /**
         * Re-reads the account preferences and the session store on every call. For example, an
         * explicit flag of false with a non-blank refresh token still returns true, while a false
         * flag with a null or blank token returns false.
         */
        fun isSsoSession(): Boolean {
            val prefs = appContext.getSharedPreferences(
                "com.ixlalio.umca.swyx.ACCOUNT", Context.MODE_PRIVATE
            )
            val explicitFlag = prefs.getBoolean(IS_SSO_SESSION_KEY, false)
            // Without the explicit flag, an existing SSO refresh token still marks an SSO session.
            val hasEntraRefreshToken = !SessionManager(appContext).getEntraRefreshToken().isNullOrBlank()
            val resolved = explicitFlag || hasEntraRefreshToken
            Log.d(TAG, "isSsoSession=$resolved, explicitFlag=$explicitFlag, hasEntraRefreshToken=$hasEntraRefreshToken")
            return resolved
        }
    }
}
