package com.ixlalio.umc.grid.compose.ui.theme.data

open class TokenIconKey {

    /**
     * When keys repeat, the earliest entry in all wins.
     */
    companion object {
        // Finds the icon key with the given string value, or null if none matches.
        fun fromKey(key: String) =
            all.firstOrNull { it.key == key }
    }
}
