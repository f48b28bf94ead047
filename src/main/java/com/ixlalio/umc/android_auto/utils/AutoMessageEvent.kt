/*
 * Closed set of connection and login-state events sent through AutoEventManager.
 */
package com.ixlalio.umc.android_auto.utils

sealed class AutoMessageEvent {
    object Connected : AutoMessageEvent()
    object Connecting : AutoMessageEvent()

    object Logout : AutoMessageEvent()
    object Login : AutoMessageEvent()
}
