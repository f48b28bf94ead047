/*
 * Adapts a per-item span function into an index-based one, passing the grid span scope through
 * unchanged with the item at that index.
 */
package com.ixlalio.umc.umca.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanAt(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
