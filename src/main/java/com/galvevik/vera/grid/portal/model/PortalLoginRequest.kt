/*
 * Mutable login body with grant_type defaulting to password and empty credentials.
 */
package com.galvevik.vera.grid.portal.model

data class PortalLoginRequest(
    var grant_type: String = "password",
    var username: String = "",
    var password: String = ""
)
