package com.ixlalio.umc.grid.compose.ui.picker

import com.galvevik.vera.grid.database.PersistableModel

internal class ItemContentType(
	private val contentType: (item: PersistableModel) -> Any?,
	private val items: List<PersistableModel>,
) : (Int) -> Any? {
	/**
	 * Turns a per-item content type into an index-based one; index must be within items.
	 */
	override fun invoke(index: Int): Any? = contentType(items[index])
}
