/*
 * Manages a client TLS connection to the cloud through a native library and publishes its state as
 * a flow of ConnectionState values. startCloudConnector first makes sure a client certificate and
 * passcode are cached in preferences, downloading them over REST if needed. It then hands them to
 * the native createTLS call and waits up to five seconds for a native status callback to move the
 * state out of CONNECTING. Native callbacks pass through a message queue to the inner handler,
 * which is the only place the state becomes CONNECTED. stopCloudConnector and disconnect stop the
 * queue, force NOT_CONNECTED and tear down the native connection, while disconnect also blocks
 * later CONNECTED transitions until allowConnectionTransition is called.
 */
package com.galvevik.vera.swyx.connector

import android.content.Context
import android.util.Log
import com.galvevik.vera.swyx.connector.messages.CloudConnectorNativeMessagesQueue
import com.galvevik.vera.swyx.entity.ConnectionState
import com.galvevik.vera.swyx.entity.model.ServerInformation
import com.galvevik.vera.swyx.repository.login.RestServiceEnvironment
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.restservice.RestApiImpl
import com.galvevik.vera.swyx.restservice.RestServiceManager
import com.galvevik.vera.swyx.tools.PreferencesManagerImpl
import com.galvevik.vera.swyx.tools.ThreadLoggingTools
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/**
 * Connects to the cloud through the native remote connector client library.
 *
 * @param context The context of the application
 * @param serverInformation The server information including the server URL and port
 *
 * @see CloudConnector
 */
class CloudConnectorImpl(
    val context: Context,
    val serverInformation: ServerInformation
) : CloudConnector {

    companion object {
        val TAG = CloudConnectorImpl::class.simpleName

        /**
         * Runs once, when the companion is first initialized, so the native library is loaded
         * before any RcClientNative call from an instance.
         */
        init {
            Log.d(TAG, "loading remote connector client lib")
            RcClientNative.loadLibrary("rcclient")
        }
    }

    /**
     * Starts as NOT_CONNECTED and is changed only through setCloudConnectorState, so every
     * transition goes through one place.
     */
    private val _cloudConnectorState: MutableStateFlow<ConnectionState> = MutableStateFlow(
        ConnectionState.NOT_CONNECTED
    )

    /**
     * Volatile because disconnect and allowConnectionTransition can write it from a coroutine
     * while the native status handler reads it on another thread.
     */
    @Volatile
    private var connectionTransitionAllowed = true

    /**
     * Caches the certificate container, its passcode and the thumbprint that the native library
     * returns, and these persist across start calls.
     */
    private var prefsManager = PreferencesManagerImpl(context)
    override fun getCloudConnectorState() = _cloudConnectorState.value
    private val cloudConnectorMessagesQueue = CloudConnectorNativeMessagesQueue()
    private val cloudConnectorNativeMessageHandler = CloudConnectorNativeMessageHandler()

    // Tag for logging the call sequence between native code and Java code
    private val j2NLogTag = "NativeCallsSequence"

    /**
     * Receives the native statuses that onTLSStatusChanged forwards through the queue, once
     * startCloudConnector has begun processing messages.
     */
    inner class CloudConnectorNativeMessageHandler : CloudConnectorCallbacks {
        override fun onTLSStatusChanged(connectionStatus: Int) {
            val currentState = getCloudConnectorState()
            Log.i(TAG, "Connectivity: onTLSStatusChanged: connectionStatus - $connectionStatus, current state: ${currentState.name}")

            // Status 0 always drops to NOT_CONNECTED, and status 1 only promotes CONNECTING to
            // CONNECTED while transitions are allowed. Any other value, or a 1 that arrives in
            // another state, is ignored.
            if (connectionStatus == 0) {
                setCloudConnectorState(ConnectionState.NOT_CONNECTED)
            } else if (connectionStatus == 1 && currentState == ConnectionState.CONNECTING && connectionTransitionAllowed) {
                setCloudConnectorState(ConnectionState.CONNECTED)
            }
        }
    }

    /**
     * Starts the cloud connector
     *
     * @param server Server URL
     * @param ports Server ports
     * @param tenantDomain Tenant domain
     * @param proxyServer Optional proxy server
     * @return Flow of ConnectionState changes
     */
    override suspend fun startCloudConnector(
        server: String?,
        ports: List<Int>?,
        tenantDomain: String?,
        proxyServer: String?
    ) = flow<ConnectionState> {
        // Starts message processing before the native connection is created, so statuses reported
        // during createTLSWrapper reach the handler.
        cloudConnectorMessagesQueue.startProcessingMessages(cloudConnectorNativeMessageHandler)

        Log.d(TAG, "startCloudConnector() - server url:$server")
        // A null server is still passed on to the native call, but a missing ports list or tenant
        // domain stops the start. In that case the stored state is left unchanged and only
        // NOT_CONNECTED is emitted.
        if (ports != null && tenantDomain != null) {
            loadCertificate(context)
        } else {
            Log.e(TAG, "startCloudConnector() - ports or tenantDomain is null")
            emit(ConnectionState.NOT_CONNECTED)
            return@flow
        }
        // These are read again here because loadCertificate does not return a result, and a failed
        // download just leaves them null.
        var certContainer = prefsManager.certContainer
        var certPassCode = prefsManager.certPassCode

        if (certContainer == null || certPassCode == null) {
            Log.e(TAG, "startCloudConnector() - certificate not available")
            setCloudConnectorState(ConnectionState.NOT_CONNECTED)
            emit(ConnectionState.NOT_CONNECTED)
            return@flow
        }

        // CONNECTING is set before the native call, because the handler only promotes to CONNECTED
        // from this state.
        setCloudConnectorState(ConnectionState.CONNECTING)
        var certThumbPrint = createTLSWrapper(
            server = server,
            ports = ports,
            tenantDomain = tenantDomain,
            certContainer = certContainer,
            certPassCode = certPassCode,
            proxyServer = proxyServer
        )

        // The stored thumbprint is what checkCertificate later sends to the server.
        prefsManager.certThumbPrint = certThumbPrint
        Log.d(TAG, "startCloudConnector() - certThumbPrint:$certThumbPrint")

        try {
            // Polls every 100 ms for at most 5000 ms, which is about 50 checks, and leaves the
            // loop as soon as a callback sets CONNECTED or NOT_CONNECTED.
            withTimeout(5000.milliseconds) {
                while (_cloudConnectorState.value == ConnectionState.CONNECTING) {
                    delay(100.milliseconds)
                }
            }
        } catch (e: TimeoutCancellationException) {
            Log.e(TAG, "Connectivity: startCloudConnector timed out")
            setCloudConnectorState(ConnectionState.NOT_CONNECTED)
            if (!checkCertificate(context)) {
                deleteCertificate()
            }
        }

        Log.d(TAG, "startCloudConnector() - Final state: ${_cloudConnectorState.value.name}")
        // Each path through this flow emits exactly one state, and on this path it is whatever the
        // wait loop ended with.
        emit(_cloudConnectorState.value)
    }

    /**
     * Stops the cloud connector
     */
    override suspend fun stopCloudConnector() {
        Log.d(TAG, "stopCloudConnector() called")

        // The queue is stopped first, so a status that arrives during teardown cannot change the
        // state after it is forced to NOT_CONNECTED.
        cloudConnectorMessagesQueue.stopProcessingMessages()

        setCloudConnectorState(ConnectionState.NOT_CONNECTED)

        try {
            Log.d(TAG, "Executing native TLS teardown wrapper...")
            // Any failure in the native teardown is logged and swallowed, so stopping still leaves
            // the state at NOT_CONNECTED.
            stopTLSWrapper()
        } catch (e: Exception) {
            Log.e(TAG, "Error during native stopTLSWrapper execution", e)
        }
    }

    override suspend fun disconnect() {
        // The flag is cleared before stopping, so a late status 1 cannot reconnect until
        // allowConnectionTransition sets it again.
        connectionTransitionAllowed = false
        stopCloudConnector()
    }

    override fun allowConnectionTransition() {
        connectionTransitionAllowed = true
    }

    override suspend fun awaitConnectionState(state: ConnectionState) {
        // Returns at once if the state already equals the target, and otherwise suspends until a
        // later value matches.
        _cloudConnectorState.first { it == state }
    }

    /**
     * Handles TLS status changes from native callback
     */
    @Throws(InterruptedException::class)
    fun onTLSStatusChanged(connectionStatus: Int) {
        Log.d(TAG, "Connectivity: onTLSStatusChanged newStatus: $connectionStatus")
        logN2JCallStart("onTLSStatusChanged")
        // The status is not applied here; the inner handler applies it after it leaves the queue.
        cloudConnectorMessagesQueue.onTLSStatusChanged(connectionStatus)
        logN2JCallEnd("onTLSStatusChanged")
    }

    /**
     * Resets client certificate in preferences
     */
    override suspend fun deleteCertificate() {
        // Clearing all three values makes the next loadCertificate miss the cache and download a
        // new certificate.
        prefsManager.certContainer = null
        prefsManager.certPassCode = null
        prefsManager.certThumbPrint = null
        Log.d(TAG, "Connectivity: reset client certificate")
    }

    /**
     * Updates the connector state and logs the change
     */
    private fun setCloudConnectorState(state: ConnectionState) {
        Log.d(TAG, "setCloudConnectorState:${state.name}")
        // Only the publish log depends on this check, because the state flow already ignores a
        // value equal to the current one.
        if (_cloudConnectorState.value != state) {
            Log.d(TAG, "publish cloudConnectorState ===> ${state.name}")
            _cloudConnectorState.value = state
        }
    }

    /**
     * Loads client certificate - get from network if cache is not available
     */
    private suspend fun loadCertificate(context: Context) {
        Log.d(TAG, "loadCertificate()")

        // A cached container and passcode are reused as they are, and only the thumbprint is
        // refreshed by the next native call.
        if (prefsManager.certContainer != null && prefsManager.certPassCode != null) {
            Log.d(
                TAG,
                "Connectivity: loadCertificate() certificate cache hit -> get certificate from cache"
            )
            return
        } else {
            Log.d(
                TAG,
                "Connectivity: loadCertificate() certificate cache miss -> download certificate"
            )
        }

        val random = ByteArray(20)
        val randGenerator = SecureRandom()
        randGenerator.nextBytes(random)
        // Maps each random byte into an ASCII digit or letter. Negative or over-'z' bytes are
        // masked with 'z' into 0..122, values below '0' are shifted up by '0', and the gaps
        // between '9' and 'A' and between 'Z' and 'a' are skipped. For example, -100 masks to 24
        // and then becomes 72 ('H'), 60 becomes 67 ('C'), and 92 becomes 98 ('b').
        for (i in 0 until 20) {
            if (random[i] < 0 || random[i] > 'z'.code.toByte()) {
                random[i] = (random[i].toInt() and 'z'.code).toByte()
            }
            if (random[i] < '0'.code.toByte()) {
                random[i] = (random[i] + '0'.code.toByte()).toByte()
            }
            if (random[i] > '9'.code.toByte() && (random[i] < 'A'.code.toByte())) {
                random[i] = (random[i] + 7).toByte()
            }
            if (random[i] > 'Z'.code.toByte() && (random[i] < 'a'.code.toByte())) {
                random[i] = (random[i] + 6).toByte()
            }
        }
        val certPassCode = String(random, Charsets.UTF_8)

        try {
            val restApi = RestApiImpl(
                RestServiceManager.provideRestServiceAPI(
                    context,
                    RestServiceEnvironment(
                        baseUrl = serverInformation.serverUrl,
                        port = serverInformation.port,
                        ignoreSslCerts = false
                    )
                ),
                SessionManager(context)
            )
            // Because the passcode holds only ASCII letters and digits, URL encoding leaves it
            // unchanged.
            val enCode = withContext(Dispatchers.IO) {
                URLEncoder.encode(certPassCode, "UTF-8")
            }
            val certContainer = restApi.getClientCertificate(enCode)

            // The container and passcode are stored together and only on success, so the cache
            // never holds a passcode without its certificate.
            if (certContainer != null && certContainer.isNotEmpty()) {
                prefsManager.certContainer = certContainer
                prefsManager.certPassCode = certPassCode
                Log.d(TAG, "Connectivity: downloaded client certificate")
            } else {
                Log.e(TAG, "Connectivity: Unable to download client certificate")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Connectivity: Unable to get client cert.", e)
        }
    }

    /**
     * Checks the cached client certificate with the server
     */
    private suspend fun checkCertificate(context: Context): Boolean {
        Log.d(TAG, "checkCertificate()")

        // Without a thumbprint there is nothing to verify, and returning false makes the timeout
        // path delete the certificate.
        if (prefsManager.certThumbPrint == null) {
            Log.d(TAG, "Connectivity: loadCertificate() NO cached certificate to check")
            return false
        }

        Log.d(TAG, "Connectivity: checkCertificate() check cached certificate...")
        return try {
            val restApi = RestApiImpl(
                RestServiceManager.provideRestServiceAPI(
                    context,
                    RestServiceEnvironment(
                        baseUrl = serverInformation.serverUrl,
                        port = serverInformation.port,
                        ignoreSslCerts = false
                    )
                ),
                SessionManager(context)
            )

            // Returns the server's verdict on the cached thumbprint, and any non-cancellation
            // error counts as false.
            restApi.getCheckClientCertificate(prefsManager.certThumbPrint)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Connectivity: Unable to check client cert.", e)
            false
        }
    }

    /**
     * Creates the TLS wrapper through the native library and returns the certificate thumbprint
     */
    private fun createTLSWrapper(
        server: String?,
        ports: List<Int>,
        tenantDomain: String?,
        certContainer: ByteArray,
        certPassCode: String,
        proxyServer: String?
    ): String {
        Log.d(TAG, "Connectivity: native createTLSWrapper")

        // Copies the list into the IntArray the native call takes, so the ports [443, 8443] become
        // an array of size 2.
        val signalServicePorts = IntArray(ports.size)
        var i = 0
        for (port in ports) {
            signalServicePorts[i] = port
            i++
        }

        // A missing proxy is passed to the native call as an empty string, because that parameter
        // is non-null.
        var proxyUrl = proxyServer ?: ""

        Log.d(
            TAG,
            "Connectivity: createTLSWrapper - server:$server ports:$ports"
        )

        logJ2NCallStart("createTLSWrapper")
        val thumbNail = createTLSNative(
            server,
            signalServicePorts,
            tenantDomain,
            certContainer, certPassCode, proxyUrl
        )
        logJ2NCallEnd("createTLSWrapper")

        return thumbNail
    }

    /**
     * Tears down the TLS connection
     */
    private fun stopTLSWrapper() {
        logJ2NCallStart("stopTLSWrapper")
        stopTLSNative()
        logJ2NCallEnd("stopTLSWrapper")
    }

    private fun logJ2NCallStart(logMessage: String) {
        Log.i(TAG, "$j2NLogTag J2N start $logMessage (thread:${ThreadLoggingTools.getThreadId()})")
    }

    private fun logJ2NCallEnd(logMessage: String) {
        Log.i(TAG, "$j2NLogTag J2N end  $logMessage (thread:${ThreadLoggingTools.getThreadId()})")
    }

    private fun logN2JCallStart(logMessage: String) {
        Log.i(TAG, "$j2NLogTag N2J start $logMessage (thread:${ThreadLoggingTools.getThreadId()})")
    }

    private fun logN2JCallEnd(logMessage: String) {
        Log.i(TAG, "$j2NLogTag N2J end  $logMessage (thread:${ThreadLoggingTools.getThreadId()})")
    }

    /**
     * Creates and starts the TLS connection
     */
    private fun createTLSNative(
        server: String?,
        ports: IntArray,
        tenantDomain: String?,
        certContainer: ByteArray,
        certPassCode: String,
        proxyServer: String
    ): String = RcClientNative.createTLSNative(this, ::onTLSStatusChanged, server, ports, tenantDomain, certContainer, certPassCode, proxyServer)

    /**
     * Tears down the TLS connection
     */
    private fun stopTLSNative() = RcClientNative.stopTLSNative(this)
}
