package com.ixlalio.umc.grid.compose.ui.screens.profile

import com.ixlalio.umc.calls.models.PhoneNumber

internal class PhoneItemContentType(
    private val items: List<PhoneNumber>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // No content type is used; the lookup only checks the index.
        items[index]
        // Every row reports null, so all rows share one content type.
        return null
    }
}
