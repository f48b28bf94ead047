/*
 * Key function that returns null for every item, whatever its value.
 */
package com.ixlalio.umc.umca.screens

private object NullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
