/*
 * Callback receiving one boolean result stating whether something was judged compromised.
 */
package com.galvevik.vera.grid.security.check

internal interface SecurityCheckCallback {

    fun onCheck(isCompromised: Boolean)

}
