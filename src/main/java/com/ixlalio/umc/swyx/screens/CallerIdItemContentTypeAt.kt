package com.ixlalio.umc.swyx.screens

/**
 * Returns the content type for the item at [index].
 */
internal class CallerIdItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, so index must be in 0 until items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
