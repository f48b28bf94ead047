/*
 * Returns true for every connection state except CONNECTING.
 */
package com.galvevik.vera.swyx.login

import com.galvevik.vera.swyx.entity.ConnectionState

private fun isNotConnecting(state: ConnectionState): Boolean = state != ConnectionState.CONNECTING
