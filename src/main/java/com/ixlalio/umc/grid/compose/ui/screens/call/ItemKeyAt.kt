/*
 * Maps a list index to the key that the given function computes for the endpoint at that index.
 */
package com.ixlalio.umc.grid.compose.ui.screens.call

import androidx.core.telecom.CallEndpointCompat

class ItemKeyAt(
    private val key: (CallEndpointCompat) -> Any,
    private val items: List<CallEndpointCompat>
) : (Int) -> Any {

    override fun invoke(input: Int): Any {
        return key(items[input])
    }

}
