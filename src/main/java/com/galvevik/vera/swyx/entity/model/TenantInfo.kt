/*
 * Holds a tenant's configuration as read from JSON by Gson, with each SerializedName mapping a
 * PascalCase JSON key onto a property, including primary and fallback authentication and connector
 * endpoints with their port lists.
 */
package com.galvevik.vera.swyx.entity.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a missing key or a JSON null leaves that
 * property null, and port lists may also contain null entries. Because every parameter has a
 * default, Kotlin also generates a no-argument constructor, which Gson can use.
 */
data class TenantInfo(
    @SerializedName("AppUriId")
    val mAppUriId: String? = null,
    @SerializedName("AuthenticationEndpoint")
    val mAuthenticationEndpoint: String? = null,
    @SerializedName("AuthenticationPorts")
    val mAuthenticationPorts: List<Int?>? = null,
    @SerializedName("ClientID")
    val mClientID: String? = null,
    @SerializedName("ConnectorEndpoint")
    val mConnectorEndpoint: String? = null,
    @SerializedName("ConnectorPorts")
    val mConnectorPorts: List<Int?>? = null,
    @SerializedName("FallbackAuthenticationEndpoint")
    val mFallbackAuthenticationEndpoint: String? = null,
    @SerializedName("FallbackAuthenticationPorts")
    val mFallbackAuthenticationPorts: List<Int?>? = null,
    @SerializedName("FallbackConnectorEndpoint")
    val mFallbackConnectorEndpoint: String? = null,
    @SerializedName("FallbackConnectorPorts")
    val mFallbackConnectorPorts: List<Int?>? = null,
    @SerializedName("OemId")
    val mOemId: String? = null,
    @SerializedName("OnlineHelpUri")
    val mOnlineHelpUri: String? = null,
    @SerializedName("TenantDomain")
    val mTenantDomain: String? = null,
    @SerializedName("TenantId")
    val mTenantId: String? = null,
    @SerializedName("UserId")
    val mUserId: Int? = null
)
