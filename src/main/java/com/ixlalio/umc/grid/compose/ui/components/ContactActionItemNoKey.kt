/*
 * Ignores its argument and always returns null, whatever item is passed.
 */
package com.ixlalio.umc.grid.compose.ui.components

object ContactActionItemNoKey : Function1<Any?, Nothing?> {
    override fun invoke(payload: Any?): Nothing? {
        return null
    }
}
