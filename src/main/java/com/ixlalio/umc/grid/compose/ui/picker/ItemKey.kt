package com.ixlalio.umc.grid.compose.ui.picker

import com.galvevik.vera.grid.database.PersistableModel

internal class ItemKey(
	private val key: (item: PersistableModel) -> Any,
	private val items: List<PersistableModel>,
) : (Int) -> Any {
	/**
	 * Turns a per-item key into an index-based one; p1 must be a valid index into items.
	 */
	override fun invoke(p1: Int): Any = key(items[p1])
}
