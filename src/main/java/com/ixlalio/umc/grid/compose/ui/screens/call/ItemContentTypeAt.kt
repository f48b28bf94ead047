/*
 * Maps a list index to the content type for the endpoint at that index; an out-of-range index
 * throws.
 */
package com.ixlalio.umc.grid.compose.ui.screens.call

import androidx.core.telecom.CallEndpointCompat

class ItemContentTypeAt(
    private val contentType: (CallEndpointCompat) -> Any?,
    private val items: List<CallEndpointCompat>
) : (Int) -> Any? {

    override fun invoke(input: Int): Any? {
        return contentType(items[input])
    }

}
