/*
 * Generic request envelope pairing a method name with params of any type T.
 */
package com.galvevik.vera.grid.portal.model

data class PortalRpcRequest <T> (
    val method: String,
    val params: T
)
