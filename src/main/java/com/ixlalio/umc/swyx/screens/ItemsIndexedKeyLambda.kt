/*
 * Adapts a key function of index and item into an index-only key for the lazy list, looking up
 * items[index] on each call.
 */
package com.ixlalio.umc.swyx.screens

import com.galvevik.vera.swyx.entity.model.SwyxFavorite

@Suppress("FunctionName")
internal class ItemsIndexedKeyLambda(
    private val key: ((index: Int, item: SwyxFavorite) -> Any),
    private val items: List<SwyxFavorite>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
