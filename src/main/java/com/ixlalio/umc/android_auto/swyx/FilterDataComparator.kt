/*
 * Sorts contacts by their lowercased name in the default locale, treating a null name as empty so
 * it sorts first.
 */
package com.ixlalio.umc.android_auto.swyx

import com.galvevik.vera.utils.common.interfaces.ContactItem

import java.util.Locale

private class FilterDataComparator : Comparator<ContactItem> {
    override fun compare(a: ContactItem, b: ContactItem): Int {
        return compareValues(
            a.name?.lowercase(Locale.getDefault()) ?: "",
            b.name?.lowercase(Locale.getDefault()) ?: ""
        )
    }
}
