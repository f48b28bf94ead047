/*
 * Reports whether a connection state is anything other than CONNECTING.
 */
package com.galvevik.vera.swyx.login

import com.galvevik.vera.swyx.entity.ConnectionState

internal fun isNotConnecting(state: ConnectionState): Boolean = state != ConnectionState.CONNECTING
