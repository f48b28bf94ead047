/*
 * Enum mapping each login site to a fixed integer code, with zero meaning undefined.
 */
package com.galvevik.vera.swyx.login

enum class LoginSite(val site: Int) {
    UNDEFINED(0), SWYX(1)
}
