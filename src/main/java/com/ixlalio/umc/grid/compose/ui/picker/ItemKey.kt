package com.ixlalio.umc.grid.compose.ui.picker

import com.galvevik.vera.grid.database.PersistableModel

internal class ItemKey(
	private val key: (item: PersistableModel) -> Any,
	private val items: List<PersistableModel>,
) : (Int) -> Any {
	/**
	 * Turns a per-item key into an index-based one; index must be a valid index into items.
	 */
	override fun invoke(index: Int): Any = key(items[index])
}
