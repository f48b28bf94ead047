/*
 * Passes the resolved text unchanged to the given result callback.
 */
package com.ixlalio.umc.swyx.viewmodel

internal fun deliverResolvedName(onResult: (String) -> Unit, resolvedText: String) {
    onResult.invoke(resolvedText)
}
