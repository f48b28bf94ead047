/*
 * A key function that returns null for every item.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

class ShomiContactItemsKeyDefault : Function1<Any?, Nothing?> {
    public override fun invoke(item: Any?): Nothing? {
        return null
    }
}
