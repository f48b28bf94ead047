/*
 * Builds a cold flow that runs a remote login in ordered stages and emits one LoginState on each
 * path that does not throw. The REST connector and its SessionManager are created once and shared
 * by the credential check and the tenant lookup. Tenant data goes through a TenantDataCache that
 * clearCache can empty first. The connector stages run while holding
 * SwyxLoginManager.nativeLifecycleMutex.
 */
package com.galvevik.vera.swyx.login

import android.util.Log
import com.galvevik.vera.swyx.connectivity.TenantInformationProvider
import com.galvevik.vera.swyx.entity.CloudConnectionInformation
import com.galvevik.vera.swyx.entity.ConnectionState
import com.galvevik.vera.swyx.entity.model.Credentials
import com.galvevik.vera.swyx.entity.model.ServerInformation
import com.galvevik.vera.swyx.entity.model.ServerLoginData
import com.galvevik.vera.swyx.repository.datastorage.TenantDataCache
import com.galvevik.vera.swyx.repository.login.RestServiceEnvironment
import com.galvevik.vera.swyx.repository.login.SessionManager
import com.galvevik.vera.swyx.repository.login.TenantRepository
import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Remote login: authenticate via the REST service, obtain the tenant information,
// start the cloud connector and, once it is connected, do a local login against
// localhost through the connector tunnel.
internal fun doRemoteLogin(
    context: Context,
    serverUrl: String,
    port: Int,
    clearCache: Boolean,
    useRetry: Boolean,
    serverLoginData: ServerLoginData,
    resetTokenOnFailure: Boolean
): Flow<LoginState> = flow {

    Log.d(SwyxLoginManager.TAG, "Connectivity: ======================== doRemoteLogin ========================")

    val applicationContext = context.applicationContext!!
    Log.d(SwyxLoginManager.TAG, "doRemoteLogin(): server=$serverUrl:$port, clearCache=$clearCache, useRetry=$useRetry")

    val sessionManager = SessionManager(applicationContext)
    // The same restConnector backs both restLogin and TenantRepository, so the tenant request goes
    // through the connector and session used for authentication.
    val restConnector = SwyxLoginManager.createRestConnector(applicationContext, serverUrl, port, useRetry, sessionManager)
    val credentials = Credentials(serverLoginData.username, serverLoginData.password)
    // Only the first state that restLogin emits is used, with 3000 ms connect, read and write
    // timeouts.
    val restLoginState =
        SwyxLoginManager.restLogin(
            credentials = credentials,
            connectTimeoutMillis = 3000,
            readTimeoutMillis = 3000,
            writeTimeoutMillis = 3000,
            restConnector = restConnector,
            resetTokenOnFailure = resetTokenOnFailure
        ).first()
    // Any non-OK state is passed on unchanged so the caller sees the specific reason, and the
    // cache and cloud connector are never touched.
    if (restLoginState != LoginState.OK) {
        Log.w(SwyxLoginManager.TAG, "Remote server authentication failed: $restLoginState")
        emit(restLoginState)
        return@flow
    }

    // The same clearCache flag also deletes the connector certificate below, so one flag resets
    // both the tenant cache and the certificate.
    val cache = TenantDataCache(applicationContext).apply {
        if (clearCache) {
            clear()
        }
    }
    val tenantRepository = TenantRepository(restConnector, cache)
    val tenantDataProvider = TenantInformationProvider(tenantRepository)

    val tenantInformation = try {
        tenantDataProvider.getTenantInfo(serverLoginData.username, serverLoginData.password)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Log.e(SwyxLoginManager.TAG, "Unable to obtain tenant information", t)
        emit(LoginState.REMOTE_CONNECTOR_FAILED)
        return@flow
    }
    SwyxLoginManager.brandForTenantInformation(applicationContext, tenantInformation)

    val cloudInfo = CloudConnectionInformation(serverUrl)
    val proxyServer = RestServiceEnvironment(serverUrl, port, useRetry).proxyServer
    // fall back to the default connector port when the tenant provides none
    val connectorPorts = tenantInformation.mConnectorPorts
        ?.takeIf { it.isNotEmpty() }
        ?: listOf(16203)
    // The cloudInfo passed here is the object whose serverName, connectorPorts, tenantDomain and
    // proxyServer are read when the connector starts, so this call must come first.
    SwyxLoginManager.configureCloudConnection(cloudInfo, proxyServer, connectorPorts)

    // The lock covers preparing, starting and stopping the connector and the local login. This
    // keeps those steps from interleaving with other code that holds the same mutex.
    val localLoginState = SwyxLoginManager.nativeLifecycleMutex.withLock {
        val cloudConnector = SwyxLoginManager.getCloudConnector(applicationContext, ServerInformation(serverUrl, port))
        // prepareConnector runs to completion even if the collector is cancelled while it runs, so
        // the connector is not left half-prepared.
        withContext(NonCancellable) {
            cloudConnector.prepareConnector()
        }
        if (clearCache) {
            cloudConnector.deleteCertificate()
        }

        val connectionState = try {
            cloudConnector.startCloudConnector(
                cloudInfo.serverName,
                cloudInfo.connectorPorts,
                cloudInfo.tenantDomain,
                cloudInfo.proxyServer
            ).first {
                // Earlier states are skipped until one is settled. If the flow ends without one,
                // first throws NoSuchElementException, and that is mapped to NOT_CONNECTED below.
                it.isConnectionSettled()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.e(SwyxLoginManager.TAG, "Remote connector startup failed", t)
            ConnectionState.NOT_CONNECTED
        }

        // Only CONNECTED leads to the local login; any other settled state, or a startup error,
        // stops the connector.
        if (connectionState == ConnectionState.CONNECTED) {
            SwyxLoginManager.doLocalLogin(
                data = serverLoginData,
                serverUrlAddress = "localhost",
                serverPort = 9100,
                autoDetectionAdapterId = 0,
                context = applicationContext,
                connectViaBridge = true,
                resetTokenOnFailure = resetTokenOnFailure
            )
                .first()
        } else {
            Log.w(SwyxLoginManager.TAG, "Remote connector did not connect: $connectionState")
            // The stop is shielded from cancellation, like the prepare step.
            withContext(NonCancellable) {
                cloudConnector.stopConnector()
            }
            LoginState.REMOTE_CONNECTOR_FAILED
        }
    }
    // The result is emitted only after the mutex has been released.
    emit(localLoginState)
}
