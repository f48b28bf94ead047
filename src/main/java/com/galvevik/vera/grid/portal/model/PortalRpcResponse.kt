/*
 * Generic reply envelope with a result of type T; jsonrpc and id default to empty strings.
 */
package com.galvevik.vera.grid.portal.model

import com.google.gson.annotations.SerializedName

data class PortalRpcResponse<T >(
    val jsonrpc: String = "",

    @SerializedName("result")
    val result: T,

    val id: String = "",
)
