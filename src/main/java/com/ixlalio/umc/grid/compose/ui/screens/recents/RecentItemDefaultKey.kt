package com.ixlalio.umc.grid.compose.ui.screens.recents

/** Lambda that returns `null` for every item. */
object RecentItemDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null key.
     */
    override fun invoke(item: Any?): Any? = null
}
