/*
 * Orders contacts by name, lowercased in the default locale; a null name compares as an empty
 * string, so it sorts ahead of any non-empty name.
 */
package com.ixlalio.umc.android_auto.swyx

import com.galvevik.vera.utils.common.interfaces.ContactItem

import java.util.Locale

/** Sorts Contact by name */
private class FetchFilteredContactsComparator : Comparator<ContactItem> {
    override fun compare(a: ContactItem, b: ContactItem): Int {
        return compareValues(
            a.name?.lowercase(Locale.getDefault()) ?: "",
            b.name?.lowercase(Locale.getDefault()) ?: ""
        )
    }
}
