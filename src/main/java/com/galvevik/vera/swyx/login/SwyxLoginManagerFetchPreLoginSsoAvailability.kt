/*
 * Checks a server for SSO support before login and returns whether SSO is available. It resolves
 * the address from the URL, builds a REST connector, and queries the tenant federation info and
 * the server version. From these it derives federation and version flags that are only logged. The
 * result is false on every path, and the stored SSO configuration is cleared whenever both queries
 * return without throwing.
 */
package com.galvevik.vera.swyx.login

import android.content.Context
import android.util.Log

import com.galvevik.vera.swyx.entity.model.isSsoAvailable
import com.galvevik.vera.swyx.tools.ServerNameTools

import java.util.concurrent.CancellationException

internal suspend fun SwyxLoginManager.fetchPreLoginSsoAvailability(serverUrl: String,
                                                                   context: Context,
                                                                   isProductionRelease: Boolean): Boolean {
    if (serverUrl.isBlank()) {
        Log.w(SwyxLoginManager.TAG, "fetchPreLoginSsoAvailability skipped: server URL is empty")
        return false
    }

    return try {
        val serverInformation = ServerNameTools.getServerInformation(serverUrl, 9100)
        val restApi = createRestConnector(context, serverInformation.serverUrl, serverInformation.port, true)
        val federationInfo = restApi.getTenantFederationInfo()

        val serverVersion = restApi.getServerVersion()

        val federationAvailable = federationInfo?.isSsoAvailable() == true
        // A failed version response or a missing body counts as major version 0, which fails the
        // version check in a production release.
        val serverMajorVersion = if (serverVersion.isSuccessful)
            serverVersion.body()?.major ?: 0
        else
            0
        // Example: a production release with major 14 gives false, while a non-production build
        // passes whatever the version.
        val versionAllowed = if (isProductionRelease && serverMajorVersion < 15) false else true

        // SSO is currently never reported as available; any stored configuration is dropped.
        SwyxSsoConfigStore(context).clear()
        Log.d(
            SwyxLoginManager.TAG,
            "SSO unavailable. federationAvailable=$federationAvailable, serverMajorVersion=$serverMajorVersion, versionAllowed=$versionAllowed"
        )
        false
    } catch (cancellationException: CancellationException) {
        throw cancellationException
    } catch (throwable: Throwable) {
        Log.w(SwyxLoginManager.TAG, "fetchPreLoginSsoAvailability failed", throwable)
        false
    }
}
