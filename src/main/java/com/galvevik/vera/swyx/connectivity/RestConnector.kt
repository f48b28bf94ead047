package com.galvevik.vera.swyx.connectivity

import com.galvevik.vera.swyx.entity.model.Credentials
import com.galvevik.vera.swyx.entity.model.TenantInfo
import com.galvevik.vera.swyx.exception.DomainException
import com.galvevik.vera.swyx.login.LoginState
import kotlinx.coroutines.flow.Flow

/**
 * Uses the given TenantDescription to connect to one of the REST interfaces of the Swyx
 * platform. Depending on the contents of the TenantDescription the connection is established
 * to either the old API (P4S RegAPI), or to the new REST API introduced with the Swyx cloud
 * solution. Please be aware that some formerly used REST functions are not available via the new
 * REST API. If the login is successful, the result contains the TenantDescription which servers are
 * used.
 *
 */
interface RestConnector {
    /**
     * Logs into the Swyx platform.
     *
     * @param credentials the login credentials.
     * @param connectTimeout timeout length in ms.
     * @param readTimeout timeout length in ms.
     * @param writeTimeout timeout length in ms.
     * @param resetTokenOnFailure on error retry one time, after the old token was reset.
     *
     * @return LoginState state of the login attempt.
     */
    suspend fun login(
        credentials: Credentials,
        connectTimeout: Int,
        readTimeout: Int,
        writeTimeout: Int,
        resetTokenOnFailure: Boolean
    ): Flow<LoginState>

    /**
     * Gets the swyx cloud instance api Url for a tenant ID
     *
     * @param user associated with the tenant login data
     *
     * @return TenantInfo object containing the api Url
     */
    @Throws(DomainException::class)
    suspend fun getTenantInfo(user: String): TenantInfo?

    /**
     * Gets the client certificate.
     *
     * @param certPassCode code to remove the password.
     *
     * @return the certificate.
     */
    suspend fun getClientCertificate(certPassCode: String?): ByteArray?

    /**
     * Gets the SIP credentials.
     *
     * @return the SIP credentials.
     */
    suspend fun getSipCredentials(): Flow<Boolean?>
}
