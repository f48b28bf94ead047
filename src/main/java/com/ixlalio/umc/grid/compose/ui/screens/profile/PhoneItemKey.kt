/*
 * Produces each phone row's key by calling key with the index and items[index].
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import com.ixlalio.umc.calls.models.PhoneNumber

internal class PhoneItemKey(
    private val key: (Int, PhoneNumber) -> Any,
    private val items: List<PhoneNumber>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
