/*
 * Computes each index's list key by calling the key function with the index and its item.
 */
package com.ixlalio.umc.swyx.screens

class ItemsIndexedKey<T>(private val key: (index: Int, item: T) -> Any, private val items: List<T>):
        Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }

}
