/*
 * Singleton mapping function that returns null for every item it receives.
 */
package com.ixlalio.umc.swyx.screens

internal object NullItemMapping : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
