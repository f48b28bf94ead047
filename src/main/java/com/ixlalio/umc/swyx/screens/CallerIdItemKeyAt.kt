package com.ixlalio.umc.swyx.screens

/**
 * Returns the key for the item at [index].
 */
internal class CallerIdItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, so index must be in 0 until items.size.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
