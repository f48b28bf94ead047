/*
 * Sets the dismissed network error flag to false only when isConnected is true.
 */
package com.ixlalio.umc.swyx.activity

import androidx.compose.runtime.MutableState

suspend fun clearNetworkErrorIfConnected(isConnected: Boolean, dismissedNetworkError: MutableState<Boolean>){
    if(isConnected){
        dismissedNetworkError.value = false
    }
}
