/*
 * Coordinates the password and single-sign-on logins against an internal and an external server,
 * and keeps the resulting session state in one process-wide object. `doPnsSwyxwareLogin` starts
 * `performPnsLoginOnce`, which runs `doInternalLogin` and `doExternalLogin` side by side under
 * `loginMutex` and merges their results with `chooseFinalLoginState`. Each login builds a
 * `RestApiImpl` through `createRestConnector`, stores tenant information and branding, and then
 * logs in through `restLogin`. `completeSsoLoginFromEntraToken` exchanges an access token for
 * credentials, persists them in `SessionManager`, reuses the same login flows and publishes the
 * session through `completeSsoLogin`; `restoreSsoRuntimeSession` replays that from the persisted
 * data. The shared fields `restConnector`, `connectionType`, `_loggedInAlready`, `cloudConnector`
 * and `inFlightLogin` are written by all of these paths, reset by `clearLoginState`, and the cloud
 * connector is torn down by `releaseCloudConnectorConnection`.
 */
package com.galvevik.vera.swyx.login

import android.content.Context
import android.util.Base64
import android.util.Log
import com.galvevik.vera.swyx.SwyxCallHistoryManager
import com.galvevik.vera.swyx.connectivity.RestConnector
import com.galvevik.vera.swyx.connector.CloudConnector
import com.galvevik.vera.swyx.connector.CloudConnectorImpl
import com.galvevik.vera.swyx.entity.CloudConnectionInformation
import com.galvevik.vera.swyx.entity.ConnectionState
import com.galvevik.vera.swyx.entity.SwyxConnectorType
import com.galvevik.vera.swyx.entity.model.Credentials
import com.galvevik.vera.swyx.entity.model.PasswordResetRequest
import com.galvevik.vera.swyx.entity.model.PasswordResetResult
import com.galvevik.vera.swyx.entity.model.ServerInformation
import com.galvevik.vera.swyx.entity.model.ServerLoginData
import com.galvevik.vera.swyx.entity.model.isSsoAvailable
import com.galvevik.vera.swyx.entity.model.TenantInfo
import com.galvevik.vera.swyx.repository.datastorage.ServerLoginDataProvider
import com.galvevik.vera.swyx.repository.login.RestServiceEnvironment
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.restservice.RestApiImpl
import com.galvevik.vera.swyx.restservice.RestServiceManager
import com.galvevik.vera.swyx.tools.BrandingTool
import com.galvevik.vera.swyx.tools.PreferencesManager
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl
import com.galvevik.vera.swyx.tools.ServerNameTools
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A singleton, so every field below is shared by all callers and threads; the mutable ones are
 * volatile, atomic or a StateFlow, and the login paths are serialized by the mutexes further down.
 */
object SwyxLoginManager {

    internal const val TAG = "SwyxLoginManager"

    private const val LOCALHOST = "localhost"
    private const val PORT_LOCAL = 9100
    /**
     * Fallback port used by `configureCloudConnection` when no positive connector port is given.
     */
    private const val DEFAULT_REMOTE_CONNECTOR_PORT = 16203

    /**
     * Passed with `READ_TIMEOUT` and `WRITE_TIMEOUT` to `restLogin` by the internal, external and
     * restore logins.
     */
    private const val CONNECT_TIMEOUT = 3000
    /**
     * Used for the pre-login availability check and for the first token-exchange attempt in
     * `completeSsoLoginFromEntraToken`.
     */
    private const val SECOND_CONNECT_TIMEOUT = 5000
    /**
     * Used only for the second token-exchange attempt, after the first one threw.
     */
    private const val THIRD_CONNECT_TIMEOUT = 15000
    private const val READ_TIMEOUT = 3000
    private const val WRITE_TIMEOUT = 3000
    /**
     * Default ports handed to `ServerNameTools` for the internal and external server respectively,
     * and chosen as the restore port by `useExternalServer`.
     */
    private const val DEFAULT_CPE_INTERNAL_MASTER_PORT_NUMBER = 9100
    private const val DEFAULT_CPE_EXTERNAL_MASTER_PORT_NUMBER = 9101
    /**
     * 60 * 60 = 3600 seconds; used by `determineSwyxWareExpiry` when the token has no usable exp
     * claim and the caller's lifetime is not positive.
     */
    private const val DEFAULT_SSO_TOKEN_LIFETIME_SECONDS = 60 * 60L
    /**
     * Passed to `SessionManager.shouldRefreshCredentials` by `refreshSsoSession`.
     */
    private const val REFRESH_CREDENTIALS_THRESHOLD_IN_SECONDS = 30L

    /**
     * The connector of the current session. Several paths assign it (local login, remote login,
     * the OK-internal override, `completeSsoLogin`), so the last writer wins; `clearLoginState`
     * sets it back to null.
     */
    @Volatile
    var restConnector: RestApiImpl? = null
        internal set

    /**
     * The JVM name is changed because the property getter already compiles to `getRestConnector`,
     * which would otherwise clash with this function for Java callers.
     */
    @JvmName("restConnectorOrNull")
    fun getRestConnector(): RestApiImpl? = restConnector

    /**
     * Invoked by `doInternalLogin` for every emitted state other than OK.
     */
    var onConnectionTransitionAction: (() -> Unit)? = null

    /**
     * Holds the `type` int of a `SwyxConnectorType`; reset to UNKNOWN at the start of each PNS
     * login and by `clearLoginState`, and set by `completeSsoLogin`.
     */
    internal val connectionType = AtomicInteger(SwyxConnectorType.UNKNOWN.type)

    /**
     * Only ever set to false in this object, by `completeSsoLogin` and `clearLoginState`.
     */
    private val loginInProgress = AtomicBoolean(false)
    /**
     * Set true when a PNS login ends OK or an SSO login completes, false by `clearLoginState`;
     * `isSsoRuntimeAlreadyReady` reads it to skip reconnects.
     */
    internal val _loggedInAlready = MutableStateFlow(false)
    val loggedInAlready: StateFlow<Boolean>
        get() = _loggedInAlready

    /**
     * Created lazily by `getCloudConnector`, then reused; only `releaseCloudConnectorConnection`
     * sets it back to null.
     */
    @Volatile
    internal var cloudConnector: CloudConnector? = null

    /**
     * The result of the most recent `doPnsSwyxwareLogin`; a forced login and `clearLogin` cancel
     * it, and its own flow clears the slot when it still points to it.
     */
    @Volatile
    internal var inFlightLogin: Deferred<LoginState>? = null
    /**
     * Held by `performPnsLoginOnce` and `restoreSsoRuntimeSession`, so a PNS login and an SSO
     * restore never overlap. A coroutine Mutex is not reentrant: code running under it must not
     * call another path that takes it, or it suspends forever.
     */
    internal val loginMutex = Mutex()
    /**
     * Taken only by `releaseCloudConnectorConnection`, so concurrent releases run one after
     * another and each reads `cloudConnector` after the previous disconnect finished.
     */
    private val nativeLifecycleMutex = Mutex()
    /**
     * Always taken inside `loginMutex`; keeping this order avoids two coroutines each holding one
     * lock and waiting for the other.
     */
    private val ssoRestoreMutex = Mutex()

    fun getConnectorType(): SwyxConnectorType {
        // Converts the stored int back to the enum through `SwyxConnectorType.fromInt`.
        return SwyxConnectorType.fromInt(connectionType.get())
    }

    /**
     * Runs the internal and external login concurrently and emits the combined result.
     * A forced login cancels and clears a login that is still in flight.
     */
    suspend fun doPnsSwyxwareLogin(
        context: Context,
        serverLoginData: ServerLoginData,
        clearCache: Boolean,
        retryAttempt: Int,
        forceLogin: Boolean
    ): Flow<LoginState> = coroutineScope {
        Log.d(TAG, "doPnsSwyxwareLogin(): forceLogin=$forceLogin, retryAttempt=$retryAttempt, clearCache=$clearCache")

        // The old login is cancelled and joined before state is cleared, so its work under
        // `loginMutex` has ended. The slot is nulled first, so the old flow's completion handler
        // sees a different value and leaves the slot alone.
        if (forceLogin) {
            Log.w(TAG, "doPnsSwyxwareLogin(): forceLogin requested via PNS, clearing previous login state")
            val previousInFlightLogin = inFlightLogin
            inFlightLogin = null
            previousInFlightLogin?.cancel()
            previousInFlightLogin?.join()
            clearLoginState()
        }

        // A supervisor child of this scope: a failure inside the async below is kept in the
        // Deferred and rethrown by `await`, instead of cancelling the surrounding scope.
        val loginJob = SupervisorJob(coroutineContext.job)
        val loginDeferred = async(loginJob + Dispatchers.IO) {
            performPnsLoginOnce(context, serverLoginData, clearCache, retryAttempt)
        }
        // Let the supervisor complete once the login is done
        loginJob.complete()

        // Published before the scope waits, so `clearLogin` or a forced login can cancel this
        // login while it runs.
        inFlightLogin = loginDeferred

        flow { emit(loginDeferred.await()) }
            .onCompletion { cause ->
                if (cause != null && (!loginDeferred.isCompleted || loginDeferred.isCancelled)) {
                    loginDeferred.cancel()
                    clearLoginState()
                    withContext(NonCancellable) { releaseCloudConnectorConnection() }
                }

                // Identity check, so a newer login stored in the slot in the meantime is not
                // dropped.
                if (inFlightLogin === loginDeferred) {
                    inFlightLogin = null
                }
            }
    }

    internal suspend fun performPnsLoginOnce(
        context: Context,
        serverLoginData: ServerLoginData,
        clearCache: Boolean,
        retryAttempt: Int
    ): LoginState = supervisorScope {
        loginMutex.withLock {
            // Reset first, so a type left over from an earlier session does not survive into this
            // attempt.
            connectionType.set(SwyxConnectorType.UNKNOWN.type)

            // The internal and external logins run concurrently in this scope, each only when its
            // server is set. A failure of either one is no result; it does not cancel the other.
            val internalDeferral: Deferred<LoginState>? =
                if (serverLoginData.serverInternal.isNotBlank()) {
                    async {
                        doInternalLogin(context, serverLoginData, retryAttempt, useRetry = false).first()
                    }
                } else {
                    null
                }

            val externalDeferral: Deferred<LoginState?>? =
                if (serverLoginData.serverExternal.isNotBlank()) {
                    async {
                        doExternalLogin(
                            context,
                            serverLoginData,
                            LoginState.UNDEFINED,
                            clearCache,
                            useRetry = false
                        ).firstOrNull()
                    }
                } else {
                    null
                }

            // Stops here when the caller was cancelled while the children were being started.
            coroutineContext.ensureActive()

            // Awaited in turn, not raced; both results are needed before merging. A blank server
            // has no Deferred and yields null.
            val internalState: LoginState? = runCatching { internalDeferral?.await() }.getOrNull()
            val externalState: LoginState? = runCatching { externalDeferral?.await() }.getOrNull()

            // Called on the connector left by an earlier external login, if any, once both logins
            // have ended.
            cloudConnector?.allowConnectionTransition()

            val finalLoginState = chooseFinalLoginState(externalState, internalState)

            // An OK internal login wins: the session goes on through the internal server, also when
            // the external login running alongside set its connector or type last.
            if (internalState == LoginState.OK && externalDeferral != null) {
                val internal = ServerNameTools.getServerInformation(
                    serverLoginData.serverInternal,
                    DEFAULT_CPE_INTERNAL_MASTER_PORT_NUMBER
                )
                // A fresh connector to the internal server, with its own default `SessionManager`
                // and no retry, replaces whatever the external login stored last.
                restConnector = createRestConnector(context, internal.serverUrl, internal.port, useRetry = false)
                handleInternalLoginState(internalState)
            }

            // Only an OK result touches the flag; any other result leaves its earlier value in
            // place.
            if (finalLoginState == LoginState.OK) {
                _loggedInAlready.value = true
            }

            Log.d(TAG, "PNS login result: $finalLoginState")
            finalLoginState
        }
    }

    /**
     * contains business logic what we do with two returned values
     *
     * @param externalState codes returned from external login
     * @param internalState codes returned from internal login
     */
    private fun chooseFinalLoginState(externalState: LoginState?, internalState: LoginState?): LoginState {
        Log.d(TAG, "chooseFinalLoginState(): external=$externalState, internal=$internalState")
        // Checks run in the order written, first match wins. Example: external LOGIN_REFUSED and
        // internal BAD_SERVERNAME_OR_PORT give BAD_SERVERNAME_OR_PORT; external null (failed) and
        // internal BAD_PASSWORD give BAD_PASSWORD; two nulls give UNDEFINED.
        return when {
            // if either login is good than we are done
            externalState == LoginState.OK || internalState == LoginState.OK -> LoginState.OK

            // propagate bad password
            externalState == LoginState.BAD_PASSWORD || internalState == LoginState.BAD_PASSWORD ->
                LoginState.BAD_PASSWORD

            // propagate bad server name or port
            externalState == LoginState.BAD_SERVERNAME_OR_PORT || internalState == LoginState.BAD_SERVERNAME_OR_PORT ->
                LoginState.BAD_SERVERNAME_OR_PORT

            // propagate remote connector failed
            externalState == LoginState.REMOTE_CONNECTOR_FAILED || internalState == LoginState.REMOTE_CONNECTOR_FAILED ->
                LoginState.REMOTE_CONNECTOR_FAILED

            // propagate login refused
            externalState == LoginState.LOGIN_REFUSED || internalState == LoginState.LOGIN_REFUSED ->
                LoginState.LOGIN_REFUSED

            else -> LoginState.UNDEFINED
        }
    }


    /**
     * Internal login; any state other than OK triggers [onConnectionTransitionAction].
     */
    internal fun doInternalLogin(
        context: Context,
        serverLoginData: ServerLoginData,
        retryAttempt: Int,
        useRetry: Boolean = true,
        resetTokenOnFailure: Boolean = true
    ): Flow<LoginState> {
        Log.d(TAG, "doInternalLogin(): internalServer=${serverLoginData.serverInternal}")

        // A server string without its own port gets the internal default port.
        val serverInformation = ServerNameTools.getServerInformation(
            serverLoginData.serverInternal,
            DEFAULT_CPE_INTERNAL_MASTER_PORT_NUMBER
        )

        // The returned flow is cold: no request is sent until it is collected, and each collection
        // repeats the whole login.
        return doLocalLogin(
            serverLoginData,
            serverInformation.serverUrl,
            serverInformation.port, retryAttempt, context, useRetry, resetTokenOnFailure
        ).onEach { swyxLoginState ->
            handleInternalLoginState(swyxLoginState)
            // quick and dirty if we are not green -> do external and emit trigger
            if (swyxLoginState != LoginState.OK) {
                onConnectionTransitionAction?.invoke()
            }
        }
    }

    private fun doLocalLogin(
        serverLoginData: ServerLoginData,
        serverURL: String,
        port: Int,
        retryAttempt: Int,
        context: Context,
        useRetry: Boolean = true,
        resetTokenOnFailure: Boolean = true
    ): Flow<LoginState> {
        return flow {
            Log.d(TAG, "doLocalLogin(): serverURL=$serverURL, port=$port, useRetry=$useRetry")

            // The credentials object puts itself into its own `loginCredentials` map under
            // `INTERNAL_CREDENTIAL`, which is where the login call is handed them.
            val credentials = Credentials()
            val loginCredentials: MutableMap<Int, Credentials> = credentials.loginCredentials
            val username = serverLoginData.username
            val pw = serverLoginData.password
            credentials.password = pw
            credentials.username = username
            loginCredentials[Credentials.INTERNAL_CREDENTIAL] = credentials
            // A new `SessionManager` per collection; it is shared by the connector and the tenant
            // and login-method saves below.
            val sessionManager = SessionManager(context)
            val internalRestConnector = createRestConnector(
                context,
                serverURL,
                port,
                useRetry,
                sessionManager
            )
            // Published before the login has a result, so other readers can see a connector that
            // is not yet logged in.
            restConnector = internalRestConnector
            // Federation info and login method are optional - failures are ignored
            try {
                val sharedRestConnector = restConnector
                if (sharedRestConnector != null) {
                    val tenantFederationInfo = sharedRestConnector.getTenantFederationInfo()
                    sessionManager.saveTenantFederationInfo(tenantFederationInfo)

                    val loginMethod = sharedRestConnector.getLoginMethod()
                    sessionManager.saveLoginMethod(loginMethod)
                }
            } catch (e: Throwable) {
                sessionManager.clearLoginMethod()
            }
            // This request will change or save the new tenantInfo retrieved from the server
            // and login afterwards
            // if it fails we dont login at all
            // The connector made above, not the shared restConnector, which a concurrent external
            // login may have replaced.
            if (internalRestConnector != null) {
                // An exception here ends the flow with that exception before any login state is
                // emitted.
                val tenantInfo = internalRestConnector.getTenantInformation()
                sessionManager.saveTenantInfo(tenantInfo)
                brandForTenantInformation(context, tenantInfo)
                // Forwards every state the connector's login emits, not only the first.
                emitAll(
                    restLogin(
                        credentials,
                        CONNECT_TIMEOUT,
                        READ_TIMEOUT,
                        WRITE_TIMEOUT,
                        internalRestConnector,
                        resetTokenOnFailure
                    )
                )
            }
        }
    }

    fun doExternalLogin(
        context: Context,
        serverLoginData: ServerLoginData,
        previousLoginState: LoginState,
        clearCache: Boolean,
        useRetry: Boolean = true,
        resetTokenOnFailure: Boolean = true
    ): Flow<LoginState> {

        Log.d(
            TAG,
            "doExternalLogin(): externalServer=${serverLoginData.serverExternal}, previousState=$previousLoginState"
        )

        val externalServer = serverLoginData.serverExternal

        // Answers a blank server with a single BAD_SERVERNAME_OR_PORT, without any network call.
        if (externalServer.isBlank()) {
            Log.w(TAG, "External login skipped: server URL is empty")
            return flowOf(LoginState.BAD_SERVERNAME_OR_PORT)
        }

        val serverInformation = ServerNameTools.getServerInformation(
            externalServer,
            DEFAULT_CPE_EXTERNAL_MASTER_PORT_NUMBER
        )

        return doRemoteLogin(
            serverLoginData,
            serverInformation.serverUrl,
            serverInformation.port,
            context,
            clearCache,
            useRetry,
            resetTokenOnFailure
        )
            .flatMapLatest { swyxLoginState ->
                flow { emitExternalLoginState(swyxLoginState) }
            }
    }

    suspend fun fetchPreLoginSsoAvailability(
        context: Context,
        serverUrl: String,
        isProductionRelease: Boolean
    ): Boolean = withContext(Dispatchers.IO) {

        // Non-production builds skip the availability check
        if (!isProductionRelease) return@withContext true

        val username = "test.user"
        val password = "PASSWORD_PLACEHOLDER"

        val sessionManager = SessionManager(context)

        // The URL is used as given, with the internal default port and no retry.
        val api = RestServiceManager.provideRestServiceAPI(
            context.applicationContext,
            RestServiceEnvironment(serverUrl, DEFAULT_CPE_INTERNAL_MASTER_PORT_NUMBER, false)
        )

        val restConnector = RestApiImpl(api, sessionManager)

        // True only when the first emitted state is OK; any thrown failure, including an
        // unreachable server, gives false.
        return@withContext try {
            val credentials = Credentials()
            credentials.loginCredentials[Credentials.INTERNAL_CREDENTIAL] = credentials
                .also { credential ->
                    credential.username = username
                    credential.password = password
                }

            restConnector.login(
                credentials = credentials,
                connectTimeout = SECOND_CONNECT_TIMEOUT,
                readTimeout = SECOND_CONNECT_TIMEOUT,
                writeTimeout = SECOND_CONNECT_TIMEOUT,
                resetTokenOnFailure = false
            ).first() == LoginState.OK
        } catch (throwable: Throwable) {
            Log.w(TAG, "fetchPreLoginSsoAvailability(): failed for $serverUrl", throwable)
            false
        }
    }

    /**
     * Sends a password reset request for the given e-mail address.
     */
    suspend fun requestPasswordReset(
        context: Context,
        server: String,
        email: String
    ): PasswordResetResult = withContext(Dispatchers.IO) {

        // Server strings without a port get the external default port.
        val serverInformation = ServerNameTools.getServerInformation(
            serverUrl = server,
            defaultPortNumber = DEFAULT_CPE_EXTERNAL_MASTER_PORT_NUMBER
        )

        val api = RestServiceManager.provideRestServiceAPI(
            context.applicationContext,
            RestServiceEnvironment(
                baseUrl = serverInformation.serverUrl,
                port = serverInformation.port,
                useRetry = true
            )
        )

        return@withContext try {
            val response = api.createUserPasswordResetRequest(
                request = PasswordResetRequest(userEmailAddress = email.trim())
            )

            // A success carries the response body's `detail`, which may be null. A non-success
            // response gives, for example with code 404, the message "Password reset failed with
            // HTTP 404".
            if (response.isSuccessful) {
                PasswordResetResult.Success(response.body()?.detail)
            } else {
                val exception = Exception("Password reset failed with HTTP ${response.code()}")
                PasswordResetResult.Error(exception.message ?: "PasswordReset")
            }
        } catch (exception: Exception) {
            Log.e(TAG, "Error requesting password reset", exception)
            PasswordResetResult.Error(exception.message ?: "PasswordReset")
        }
    }

    /**
     * Publishes an SSO session. The connector and type are written before the flag, so a collector
     * that sees `loggedInAlready` turn true already finds them set.
     */
    internal fun completeSsoLogin(
        restConnectorApi: RestApiImpl,
        connectorTypeValue: SwyxConnectorType
    ) {
        Log.d(TAG, "completeSsoLogin(): connectorType=$connectorTypeValue")

        restConnector = restConnectorApi
        connectionType.set(connectorTypeValue.type)

        _loggedInAlready.value = true
        loginInProgress.set(false)
    }

    // Optional non-secret federation metadata. Failure must not alter the completed login.
    internal suspend fun cacheTenantFederationInfoIfAvailable(
        context: Context,
        serverUrl: String,
        port: Int
    ) {
        // A blank server does nothing.
        if (serverUrl.isBlank()) return

        try {
            val tenantFederationInfo = createRestConnector(
                context = context,
                serverURL = serverUrl,
                port = port,
                useRetry = true
            ).getTenantFederationInfo()
            val store = SwyxSsoConfigStore(context)
            // Stored only when the info says SSO is available; otherwise nothing is stored, and an
            // earlier cached value is left as it is.
            if (tenantFederationInfo?.isSsoAvailable() == true) {
                store.save(tenantFederationInfo)
                Log.d(TAG, "Tenant federation information cached for $serverUrl:$port")
            } else {
                Log.d(TAG, "No usable tenant federation information returned by $serverUrl:$port")
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            Log.w(TAG, "Tenant federation information request failed", throwable)
        }
    }

    /**
     * Exchanges the Entra access token for SwyxWare credentials, caches them and completes
     * the SwyxWare login on the internal or external server.
     */
    suspend fun completeSsoLoginFromEntraToken(
        context: Context,
        entraAccessToken: String,
        refreshToken: String,
        expiresIn: Long,
        serverUrl: String,
        useExternalServer: Boolean
    ): String = withContext(Dispatchers.IO) {
        // Both tokens are trimmed before the emptiness checks, so a value of only spaces fails
        // `require` with an IllegalArgumentException.
        val trimmedAccessToken = entraAccessToken.trim()
        val trimmedRefreshToken = refreshToken.trim()

        require(trimmedAccessToken.isNotEmpty()) {
            "Entra access token is empty."
        }
        require(trimmedRefreshToken.isNotEmpty()) {
            "Entra refresh token is empty."
        }
        require(serverUrl.isNotBlank()) {
            "SwyxServer URL is empty."
        }

        // `useExternalServer` selects both the default port here and, further down, which login
        // flow runs and which connector type is published.
        val portNumber = if (useExternalServer) {
            DEFAULT_CPE_EXTERNAL_MASTER_PORT_NUMBER
        } else {
            DEFAULT_CPE_INTERNAL_MASTER_PORT_NUMBER
        }

        val serverInformation = ServerNameTools.getServerInformation(
            serverUrl = serverUrl,
            defaultPortNumber = portNumber
        )

        val apiEnvironment = RestServiceEnvironment(
            baseUrl = serverInformation.serverUrl,
            port = serverInformation.port,
            useRetry = true
        )

        val restService = RestServiceManager.provideRestServiceAPI(
            context.applicationContext,
            apiEnvironment
        )

        val sessionManager = SessionManager(context)

        // This connector, not the one built inside the login flow, is the one published by
        // `completeSsoLogin`.
        val restConnector = RestApiImpl(
            restApi = restService,
            sessionManager = sessionManager
        )

        // The cloud connector is cleared for a connection transition before the token exchange.
        // The finally block disconnects it again when the login does not complete.
        if (useExternalServer) {
            val connector = getCloudConnector(context, serverInformation)
            connector.allowConnectionTransition()
        }

        // Read by the finally block; it becomes true only after `completeSsoLogin`, so any
        // exception or cancellation before that counts as not completed.
        var ssoLoginCompleted = false
        try {
            // STEP 1: Exchange access token to SwyxWare credentials
            // Retry once with 15 second timeout
            val loginResult = try {
                // Two attempts in total: any Exception from the first starts the second with the
                // longer timeout, and a failure of the second propagates to the caller.
                restConnector.acquireLoginToken(
                    accessToken = trimmedAccessToken,
                    swyxServerRequestTimeout = SECOND_CONNECT_TIMEOUT
                )
            } catch (_: Exception) {
                restConnector.acquireLoginToken(
                    accessToken = trimmedAccessToken,
                    swyxServerRequestTimeout = THIRD_CONNECT_TIMEOUT
                )
            }

            // A null username throws IllegalArgumentException; the value is trimmed, so a blank
            // one fails the next check.
            val username = requireNotNull(loginResult.username) {
                "SwyxServer did not return a SwyxWare username."
            }.trim()

            require(username.isNotEmpty()) {
                "SwyxServer returned an empty SwyxWare username."
            }

            val swyxWareToken = requireNotNull(loginResult.token) {
                "SwyxServer did not return a SwyxWare token."
            }.trim()

            require(swyxWareToken.isNotEmpty()) {
                "SwyxServer returned an empty SwyxWare token."
            }

            // Credentials and token are cached before the SwyxWare login below.
            sessionManager.apply {
                // The exchanged token is stored as the credentials' password and reused as the
                // password of the login below.
                saveCredentials(
                    Credentials(
                        username = username,
                        password = swyxWareToken
                    )
                )
                saveLoginToken(swyxWareToken)

                // Expiry from the token's exp claim, otherwise now plus expiresIn.
                saveLoginTokenExpiration(determineSwyxWareExpiry(swyxWareToken, expiresIn))
            }

            // Store the Entra tokens and the server URL.
            sessionManager.saveAccessToken(trimmedAccessToken)
            sessionManager.setEntraRefreshToken(trimmedRefreshToken)
            sessionManager.saveServerUrl(serverInformation.serverUrl)

            // Only the chosen server is set in the login data; the other stays empty, so the login
            // flow targets just that server.
            val loginFlow = if (useExternalServer) {
                doExternalLogin(
                    context = context,
                    serverLoginData = ServerLoginData(
                        serverInternal = "",
                        serverExternal = serverInformation.serverUrl,
                        username = username,
                        password = swyxWareToken
                    ),
                    previousLoginState = LoginState.UNDEFINED,
                    clearCache = true,
                    useRetry = true
                )
            } else {
                doInternalLogin(
                    context = context,
                    serverLoginData = ServerLoginData(
                        serverInternal = serverInformation.serverUrl,
                        serverExternal = "",
                        username = username,
                        password = swyxWareToken
                    ),
                    retryAttempt = 0
                )
            }

            // Only the first emitted state counts. A non-OK state throws IllegalStateException
            // carrying the state name, for example "BAD_PASSWORD".
            val loginState = loginFlow.first()
            if (loginState != LoginState.OK) error(loginState.name)

            completeSsoLogin(
                restConnector,
                if (useExternalServer) SwyxConnectorType.CLOUD else SwyxConnectorType.LOCAL
            )
            ssoLoginCompleted = true

            // Cache tenant federation info; failures do not affect the completed login.
            cacheTenantFederationInfoIfAvailable(
                context = context,
                serverUrl = serverInformation.serverUrl,
                port = serverInformation.port
            )
            loginState.name
        } finally {
            // For the external server, any failed or cancelled login disconnects the connector
            // again. The internal path has no connector to undo.
            if (useExternalServer && !ssoLoginCompleted) {
                cloudConnector?.disconnect()
            }
        }
    }

    private fun getCloudConnector(
        context: Context,
        serverInformation: ServerInformation
    ): CloudConnector {
        // An existing connector is returned as it is; `serverInformation` is used only when none
        // exists yet.
        cloudConnector?.let { return it }

        val appContext = context.applicationContext
        val connector = CloudConnectorImpl(appContext, serverInformation)
        cloudConnector = connector
        return connector
    }

    private fun doRemoteLogin(
        serverLoginData: ServerLoginData,
        serverUrl: String,
        port: Int,
        context: Context,
        clearCache: Boolean,
        useRetry: Boolean = true,
        resetTokenOnFailure: Boolean = true
    ): Flow<LoginState> = flow {

        // Stops before any work when the collector is already cancelled.
        currentCoroutineContext().ensureActive()

        // Only a blank URL together with `clearCache` false short-circuits; with `clearCache` true
        // the login goes ahead with the given URL.
        if (!clearCache && serverUrl.isBlank()) {
            Log.i(TAG, "on doRemoteLogin we don't have activeServer")
            emit(LoginState.BAD_SERVERNAME_OR_PORT)
        } else {
            Log.d(TAG, "on doRemoteLogin serverURL: $serverUrl/$port")

            val sessionManager = SessionManager(context)
            val rest = createRestConnector(
                context,
                serverUrl,
                port,
                useRetry,
                sessionManager
            )

            // Unlike the local login, the credentials are not placed in their own
            // `loginCredentials` map.
            val credentials = Credentials()
            credentials.username = serverLoginData.username
            credentials.password = serverLoginData.password

            // Save the tenantInfo retrieved from the server and login afterwards
            val tenantInfo = rest.getTenantInformation()
            sessionManager.saveTenantInfo(tenantInfo)
            brandForTenantInformation(context, tenantInfo)

            // Published after the tenant information, but before the login result is known.
            restConnector = rest
            emitAll(
                restLogin(
                    credentials,
                    CONNECT_TIMEOUT,
                    READ_TIMEOUT,
                    WRITE_TIMEOUT,
                    rest,
                    resetTokenOnFailure
                )
            )
        }
    }

    internal suspend fun restLogin(
        credentials: Credentials,
        connectTimeout: Int,
        readTimeout: Int,
        writeTimeout: Int,
        restConnector: RestConnector,
        resetTokenOnFailure: Boolean = true
    ): Flow<LoginState> {

        Log.d(
            TAG,
            "restLogin(): username=${credentials.username}, connectTimeout=$connectTimeout"
        )

        // Returns the connector's own login flow unchanged; callers decide how many states they
        // take from it.
        return restConnector.login(
            credentials = credentials,
            connectTimeout = connectTimeout,
            readTimeout = readTimeout,
            writeTimeout = writeTimeout,
            resetTokenOnFailure = resetTokenOnFailure
        )
    }

    /**
     * Logs in again with the stored login data when a request was refused because the token
     * expired, provided there is a network.
     */
    suspend fun handleReloginWhenTokenExpire(
        error: SwyxCallHistoryManager.Error,
        isNetworkAvailable: Boolean,
        context: Context
    ) {
        // Acts only on HTTP 401 with a network; any other code, or no network, returns at once.
        if (error.httpCode != HttpURLConnection.HTTP_UNAUTHORIZED || !isNetworkAvailable) return
        Log.d(TAG, "handleReloginWhenTokenExpire(): logging in again")
        // A forced login that cancels any in-flight login, with `clearCache` false and retry
        // attempt 0; this call suspends until the first result.
        doPnsSwyxwareLogin(context, ServerLoginDataProvider.getSwyxLoginData(context), false, 0, true).first()
    }

    fun clearLogin() {
        Log.d(TAG, "clearLogin()")

        // State is cleared before the cancel, and the cancel is not waited for, unlike a forced
        // login, which joins the old login first.
        clearLoginState()

        val currentLogin = inFlightLogin
        inFlightLogin = null
        currentLogin?.cancel()
    }

    /**
     * Disconnects the cloud connector and waits until the connector state is DISCONNECTED.
     *
     * The lifecycle operation is serialized with [nativeLifecycleMutex].
     */
    suspend fun releaseCloudConnectorConnection() {
        Log.d(TAG, "releaseCloudConnectorConnection()")

        nativeLifecycleMutex.withLock {
            // Read under the mutex, so the connector being released is the one current when this
            // release got its turn.
            val connector = cloudConnector
            // `NonCancellable` lets the disconnect and the wait for NOT_CONNECTED finish even when
            // the caller is cancelled, so the connector is never left half released.
            withContext(NonCancellable) {
                connector?.disconnect()
                connector?.awaitConnectionState(ConnectionState.NOT_CONNECTED)
            }
            // After this, the next `getCloudConnector` call builds a new connector.
            cloudConnector = null
            clearLoginState()
        }
    }

    /**
     * Restores the SSO runtime session from persisted credentials and tokens without a browser.
     *
     * Serialized with [loginMutex] and [ssoRestoreMutex].
     */
    suspend fun restoreSsoRuntimeSession(
        context: Context,
        serverUrl: String,
        useExternalServer: Boolean,
        forceReconnect: Boolean = false
    ): Boolean = withContext(Dispatchers.IO) {
        loginMutex.withLock {
            ssoRestoreMutex.withLock {
                // Stops when the caller was cancelled while waiting for either lock.
                coroutineContext.ensureActive()

                // A ready runtime returns true without any network call, unless `forceReconnect`
                // is set.
                if (!forceReconnect && isSsoRuntimeAlreadyReady(useExternalServer)) {
                    return@withLock true
                }

                if (serverUrl.isBlank()) {
                    Log.w(TAG, "restoreSsoRuntimeSession(): server URL is empty")
                    return@withLock false
                }

                refreshSsoSession(context, serverUrl)

                val port = if (useExternalServer) {
                    DEFAULT_CPE_EXTERNAL_MASTER_PORT_NUMBER
                } else {
                    DEFAULT_CPE_INTERNAL_MASTER_PORT_NUMBER
                }
                val sessionManager = SessionManager(context)
                // The port written into `serverUrl` is used when there is one, otherwise the
                // default port chosen above.
                val restConnector = createRestConnector(
                    context = context,
                    serverURL = ServerNameTools.extractServerNameWithoutPort(serverUrl),
                    port = ServerNameTools.extractPortNumber(serverUrl, port),
                    useRetry = false,
                    sessionManager = sessionManager
                )

                if (useExternalServer) {
                    val serverInformation = ServerNameTools.getServerInformation(serverUrl, port)
                    val cloudConnector = getCloudConnector(context, serverInformation)

                    // Called before the login and again after an OK login.
                    cloudConnector.allowConnectionTransition()

                    val tenantInfo = restConnector.getTenantInformation()

                    brandForTenantInformation(context, tenantInfo)

                    // The stored credentials are copied with the tenant domain as username and the
                    // stored login token as password. A missing or blank token throws
                    // IllegalStateException; missing credentials throw IllegalArgumentException.
                    val credentials = requireNotNull(
                        sessionManager.getCredentials()?.copy(
                            username = tenantInfo.mTenantDomain.orEmpty(),
                            password = sessionManager.getLoginToken()?.takeIf(String::isNotBlank)
                                ?: error("No persisted SwyxWare token available for SSO runtime restore.")
                        )
                    ) { "No persisted SwyxWare credentials available for SSO runtime restore." }

                    val currentLogin = restLogin(
                        credentials = credentials,
                        connectTimeout = CONNECT_TIMEOUT,
                        readTimeout = READ_TIMEOUT,
                        writeTimeout = WRITE_TIMEOUT,
                        restConnector = restConnector
                    ).firstOrNull()

                    // A null or non-OK first state reports false and leaves the published session
                    // as it was.
                    if (currentLogin != LoginState.OK) {
                        return@withLock false
                    }

                    cloudConnector.allowConnectionTransition()

                    completeSsoLogin(restConnector, SwyxConnectorType.CLOUD)

                    return@withLock true
                } else {
                    val localServerInformation =
                        ServerNameTools.getServerInformation(serverUrl, port)
                    // A non-positive parsed port falls back to the default; for example, a parsed
                    // 0 with the internal default gives 9100.
                    val requestedPort = localServerInformation.port.takeIf { it > 0 } ?: port
                    cacheTenantFederationInfoIfAvailable(
                        context = context,
                        serverUrl = localServerInformation.serverUrl,
                        port = requestedPort
                    )

                    val tenantInfo = restConnector.getTenantInformation()
                    brandForTenantInformation(context, tenantInfo)

                    // The stored credentials are used as saved, with the username and token
                    // written by `completeSsoLoginFromEntraToken`.
                    val currentLogin = restLogin(
                        credentials = requireNotNull(sessionManager.getCredentials()) {
                            "No persisted SwyxWare credentials available for SSO runtime restore."
                        },
                        connectTimeout = CONNECT_TIMEOUT,
                        readTimeout = READ_TIMEOUT,
                        writeTimeout = WRITE_TIMEOUT,
                        restConnector = restConnector
                    )

                    if (currentLogin.first() != LoginState.OK) {
                        return@withLock false
                    }

                    completeSsoLogin(restConnector, SwyxConnectorType.LOCAL)

                    return@withLock true
                }
            }
        }
    }

    /**
     * Prevents unnecessary reconnects when the persisted SSO runtime is still available.
     *
     * Cloud runtimes additionally require a connected cloud connector.
     */
    internal fun isSsoRuntimeAlreadyReady(useExternalServer: Boolean): Boolean {
        // Both the flag and a connector are needed; either one missing means not ready.
        if (!_loggedInAlready.value || restConnector == null) return false

        return if (useExternalServer) {
            // The external case needs a connected cloud connector and the CLOUD type; a null
            // connector counts as not connected.
            val isConnected = cloudConnector?.getCloudConnectorState() == ConnectionState.CONNECTED
            val isCloudConnector = getConnectorType() == SwyxConnectorType.CLOUD

            Log.d(
                TAG,
                "isSsoRuntimeAlreadyReady(): external=true, connectorReady=$isConnected, correctConnectorType=$isCloudConnector"
            )
            isConnected && isCloudConnector
        } else {
            val isLocalConnector = getConnectorType() == SwyxConnectorType.LOCAL
            Log.d(
                TAG,
                "isSsoRuntimeAlreadyReady(): external=false, correctConnectorType=$isLocalConnector"
            )
            isLocalConnector
        }
    }

    /**
     * Checks whether the persisted SSO session can be used without a refresh.
     */
    private suspend fun refreshSsoSession(
        context: Context,
        serverUrl: String
    ): Boolean = withContext(Dispatchers.IO) {
        val sessionManager = SessionManager(context)
        // False when the URL is blank, no expiry is stored, or `shouldRefreshCredentials` reports
        // that the threshold is reached; otherwise true only if tenant info, a non-blank username
        // and a non-blank token are all stored.
        if (serverUrl.isBlank() ||
            sessionManager.getLoginTokenExpiration().isBlank() ||
            sessionManager.shouldRefreshCredentials(
                REFRESH_CREDENTIALS_THRESHOLD_IN_SECONDS
            )
        ) {
            Log.w(
                TAG,
                "refreshSsoSession(): unable to refresh persisted SSO session through the internal REST path"
            )
            return@withContext false
        }

        sessionManager.getTenantInfo() != null &&
            sessionManager.getCredentials()?.username?.isNotBlank() == true &&
            sessionManager.getLoginToken()?.isNotBlank() == true
    }

    /**
     * Uses the token's exp claim, otherwise the current epoch time plus
     * [fallbackExpiresInSeconds] or the default lifetime.
     */
    internal fun determineSwyxWareExpiry(
        swyxWareToken: String,
        fallbackExpiresInSeconds: Long
    ): Long {
        // A usable exp claim wins. With none, expiresIn 1200 gives now + 1200, while expiresIn 0
        // or a negative value gives now + 3600.
        extractJwtExpirySeconds(swyxWareToken)?.let { tokenExpiry ->
            Log.d(TAG, "Using SwyxWare JWT expiry=$tokenExpiry")
            return tokenExpiry
        }

        val fallbackLifetime = fallbackExpiresInSeconds
            .takeIf { it > 0 }
            ?: DEFAULT_SSO_TOKEN_LIFETIME_SECONDS
        val fallbackExpiry = currentEpochSeconds() + fallbackLifetime

        Log.w(
            TAG,
            "SwyxWare token contains no valid exp claim. Using fallback expiry=$fallbackExpiry"
        )
        return fallbackExpiry
    }

    private fun extractJwtExpirySeconds(token: String): Long? {
        return try {
            // Takes the second dot-separated part; for "a.b.c" that is "b". A token with no dot
            // returns null.
            val payload = token.split(".").getOrNull(1) ?: return null
            val decoded = String(
                Base64.decode(
                    payload,
                    Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                ),
                Charsets.UTF_8
            )
            // `optLong` gives 0 when exp is absent or not a number, and 0 then fails the
            // future-time check below.
            val expiry = JSONObject(decoded).optLong("exp")

            // An exp that is not later than now returns null, so an expired token falls back to
            // the caller's lifetime.
            expiry.takeIf { it > currentEpochSeconds() }
        } catch (exception: Exception) {
            Log.w(TAG, "Unable to decode SwyxWare token expiry", exception)
            null
        }
    }

    private fun currentEpochSeconds(): Long {
        // Integer division drops the milliseconds, so the value is whole seconds rounded down.
        return System.currentTimeMillis() / 1_000
    }

    /**
     * Each call builds a new REST service and connector. The `SessionManager` defaults to a new
     * one unless the caller passes one to share.
     */
    internal fun createRestConnector(
        context: Context,
        serverURL: String,
        port: Int,
        useRetry: Boolean,
        sessionManager: SessionManager = SessionManager(context)
    ): RestApiImpl {

        // The application context is passed on, not the caller's context.
        val restService = RestServiceManager.provideRestServiceAPI(
            context.applicationContext,
            RestServiceEnvironment(
                baseUrl = serverURL,
                port = port,
                useRetry = useRetry
            )
        )

        return RestApiImpl(restService, sessionManager)
    }

    private fun brandForTenantInformation(context: Context, tenantInfo: TenantInfo) {
        Log.d(TAG, "brandForTenantInformation()")

        val applicationContext = context.applicationContext
        val preferencesManager: PreferencesManager = PreferencesManagerImpl(applicationContext)
        val brandingTool = BrandingTool(preferencesManager)
        // Each call builds its own preferences and branding helpers, then stores the OEM id taken
        // from the tenant information.
        brandingTool.storeOemIdForBranding(tenantInfo)
    }

    /**
     * Sets the proxy server and the positive, distinct connector ports, falling back to
     * [DEFAULT_REMOTE_CONNECTOR_PORT] when none is left.
     */
    private fun configureCloudConnection(
        cloudConnectionInformation: CloudConnectionInformation,
        proxyServerUrl: String?,
        connectorPorts: List<Int>
    ) {
        // Non-positive ports are dropped and duplicates removed, keeping first-seen order.
        // Example: [0, 9200, 16203, 9200, -1] gives [9200, 16203]; [] or [0] gives [16203].
        val configuredPorts = connectorPorts
            .filter { it > 0 }
            .distinct()
            .ifEmpty { listOf(DEFAULT_REMOTE_CONNECTOR_PORT) }

        // A null proxy is stored as an empty string; the log below reports only whether a proxy
        // was given.
        cloudConnectionInformation.proxyServer = proxyServerUrl.orEmpty()
        cloudConnectionInformation.setCloudConnectorPorts(configuredPorts)

        Log.d(
            TAG,
            "configureCloudConnection(): proxyPresent=${proxyServerUrl != null}, ports=$configuredPorts"
        )
    }

    /**
     * Resets only the session fields; `cloudConnector` and `inFlightLogin` are left for
     * `releaseCloudConnectorConnection` and `clearLogin` to handle.
     */
    internal fun clearLoginState() {
        loginInProgress.set(false)
        _loggedInAlready.value = false
        connectionType.set(SwyxConnectorType.UNKNOWN.type)
        restConnector = null
    }
}
