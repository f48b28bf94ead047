/*
 * Holds a domain's federation sign-in settings that Gson reads from capitalized JSON keys; every
 * field may be null.
 */
package com.galvevik.vera.swyx.entity.model

import com.google.gson.annotations.SerializedName

/**
 * isSsoAvailable requires a nonzero federationEndpointType plus a non-blank authorizationEndpoint
 * and applicationId.
 */
data class TenantFederationInfo(
    @SerializedName("ApplicationId") val applicationId: String? = null,
    @SerializedName("AuthenticationProviderDisplayName") val authenticationProviderDisplayName: String? = null,
    @SerializedName("AuthorizationEndPoint") val authorizationEndpoint: String? = null,
    @SerializedName("DomainId") val domainId: String? = null,
    @SerializedName("FederationEndpointType") val federationEndpointType: Int? = null,
    @SerializedName("TokenType") val tokenType: Int? = null,
    @SerializedName("UserPasswordResetUrl") val userPasswordResetUrl: String? = null
)
