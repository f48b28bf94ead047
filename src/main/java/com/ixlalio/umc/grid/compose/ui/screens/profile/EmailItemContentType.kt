package com.ixlalio.umc.grid.compose.ui.screens.profile

import com.ixlalio.umc.grid.compose.viewmodel.Email

internal class EmailItemContentType(
    private val items: List<Email>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // No content type is used; the lookup only checks the index.
        items[index]
        // Every row reports null, so all rows share one content type.
        return null
    }
}
