/*
 * Sorts contacts by name without regard to case, and treats a missing name as empty so it comes
 * first.
 */
package com.ixlalio.umc.android_auto.swyx

import com.galvevik.vera.utils.common.interfaces.ContactItem
import java.util.Comparator
import kotlin.comparisons.compareValues

private class ContactNameComparatorCopy : Comparator<ContactItem> {
    override fun compare(a: ContactItem, b: ContactItem): Int =
        compareValues(a.name?.lowercase() ?: "", b.name?.lowercase() ?: "")
}
