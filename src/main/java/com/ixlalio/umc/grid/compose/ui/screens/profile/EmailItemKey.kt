/*
 * Produces each lazy-list row's key by passing the index and items[index] to key.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import com.ixlalio.umc.grid.compose.viewmodel.Email

internal class EmailItemKey(
    private val key: (Int, Email) -> Any,
    private val items: List<Email>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
