/*
 * Key function that returns null for any item, whatever its value.
 */
package com.ixlalio.umc.grid.compose.ui.components

internal object TransferItemDefaultKey : Function1<Any?, Void?> {
    @Override
    override operator fun invoke(item: Any?): Void? = null
}
