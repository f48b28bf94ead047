/*
 * Four connection states, from timed out and disconnected to connected.
 */
package com.ixlalio.umc.utils

/**
 * Defines network status
 */
enum class NetworkState
{
    NETWORK_CONNECTION_TIMEOUT,
    NETWORK_NO_CONNECTION,
    NETWORK_CONNECTING,
    NETWORK_CONNECTED
}
