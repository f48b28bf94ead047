package com.galvevik.vera.swyx.tools

import com.galvevik.vera.swyx.entity.model.TenantInfo
import com.galvevik.vera.swyx.exception.InvalidLoginCredentialsException
import com.galvevik.vera.swyx.exception.InvalidTenantException
import com.galvevik.vera.swyx.exception.TenantNotFoundException

class TenantInformationValidator {

    /**
     * Checks if the provided tenant login data is valid
     */
    @Throws(InvalidLoginCredentialsException::class)
    fun validateTenantLoginData(username: String?, password: String?): Boolean {
        // areCredentialsMissing returns true when something is missing, so true here means the login
        // data is rejected.
        if (areCredentialsMissing(username, password)) {
            throw InvalidLoginCredentialsException()
        }

        // Never returns false; bad data always ends in an exception.
        return true
    }

    /**
     * Checks if the tenant information has been provided
     */
    @Throws(TenantNotFoundException::class, InvalidTenantException::class)
    fun validateTenantInformation(tenantInfo: TenantInfo?): Boolean {
        // A null tenant is reported as not found, which is checked before the id check.
        if (tenantInfo == null) {
            throw TenantNotFoundException()
        }
        // A tenant object without an id is reported as invalid rather than not found.
        if (tenantInfo.mTenantId == null) {
            throw InvalidTenantException()
        }

        return true
    }

    // Returns true when the username or the password is null or empty
    private fun areCredentialsMissing(username: String?, password: String?): Boolean {
        val usernameEmptyOrNull = (username == null || username.isEmpty())
        val passwordEmptyOrNull = (password == null || password.isEmpty())

        return (usernameEmptyOrNull || passwordEmptyOrNull)
    }
}
