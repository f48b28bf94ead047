/*
 * Returns true for every ConnectionState except CONNECTING, and never actually suspends.
 */
package com.galvevik.vera.swyx.login

import com.galvevik.vera.swyx.entity.ConnectionState

suspend fun isNotConnecting(it: ConnectionState): Boolean {
    return it != ConnectionState.CONNECTING
}
