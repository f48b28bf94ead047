/*
 * A content-type function that gives every item a null content type.
 */
package com.ixlalio.umc.grid.compose.ui.picker

internal object NullContentType : (Any) -> Nothing? {
	override fun invoke(item: Any) = null
}
