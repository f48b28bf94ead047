@file:JvmName("TenantFederationInfoKt")

package com.galvevik.vera.swyx.entity.model

/**
 * Checks if SSO authentication is available for this domain
 */
fun TenantFederationInfo.isSsoAvailable(): Boolean {
    // SSO needs a nonzero endpoint type plus a non-blank authorization endpoint and application
    // ID.
    return federationEndpointType != null &&
            federationEndpointType != 0 &&
            !authorizationEndpoint.isNullOrBlank() &&
            !applicationId.isNullOrBlank()
}
