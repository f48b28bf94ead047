/*
 * Unconditionally sets the dismissed network error flag back to false.
 */
package com.ixlalio.umc.swyx.activity

import androidx.compose.runtime.MutableState

suspend fun dismissNetworkError(dismissedNetworkError: MutableState<Boolean>){
    dismissedNetworkError.value = false
}
