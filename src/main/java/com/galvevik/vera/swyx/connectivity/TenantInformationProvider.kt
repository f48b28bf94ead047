package com.galvevik.vera.swyx.connectivity

import com.galvevik.vera.swyx.entity.model.TenantInfo
import com.galvevik.vera.swyx.exception.DomainException
import com.galvevik.vera.swyx.repository.login.TenantRepository
import com.galvevik.vera.swyx.tools.TenantInformationValidator

/**
 * TenantInformationProvider provides access to a tenantRepository
 * This is a wrapper for tenantRepository to allow further validation before/after tenant repository access.
 * Tenant Provider allows to check the validity of data which needs to be used to get access to
 * tenantRepository. Also validates data retrieved from the tenantRepository
 *
 */
class TenantInformationProvider(private val tenantRepository: TenantRepository) {

    private var tenantInformationValidator: TenantInformationValidator = TenantInformationValidator()

    /**
     * getTenantInfo
     *
     * Gets the tenantRepository information
     *
     * @param username the tenant login user name.
     * @param password the tenant login password.
     *
     * @throws DomainException if the login data or the retrieved tenant information are invalid
     *
     * @return tenant information
     */
    @Throws(DomainException::class)
    suspend fun getTenantInfo(username: String, password: String): TenantInfo {
        // Login data is checked before any repository access; the password is only validated,
        // never passed to getTenant.
        tenantInformationValidator.validateTenantLoginData(username, password)
        val tenantInfo = tenantRepository.getTenant(username)
        // Repository results are validated too, so invalid tenant data throws DomainException
        // instead of being returned.
        tenantInformationValidator.validateTenantInformation(tenantInfo)
        return tenantInfo
    }
}
