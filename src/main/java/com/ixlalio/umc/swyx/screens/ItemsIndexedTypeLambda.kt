package com.ixlalio.umc.swyx.screens

import com.galvevik.vera.swyx.entity.model.SwyxFavorite

@Suppress("FunctionName")
internal class ItemsIndexedTypeLambda(
    private val items: List<SwyxFavorite>,
) : Function1<Int, Any?> {
    /**
     * Returning null puts every row in the same content type for reuse.
     */
    override fun invoke(index: Int): Any? {
        // No content type; the lookup still checks the index.
        items[index]
        return null
    }
}
