package com.ixlalio.umc.android_auto.swyx

import com.galvevik.vera.utils.common.interfaces.ContactItem

import java.util.Locale

/** Sorts Contact by name */
private class FetchFilteredContactsComparator : Comparator<ContactItem> {
    /**
     * Case-insensitive by default locale; a null name compares as empty, so it sorts first.
     */
    override fun compare(o: ContactItem, o1: ContactItem): Int {
        return compareValues(
            o.name?.lowercase(Locale.getDefault()) ?: "",
            o1.name?.lowercase(Locale.getDefault()) ?: ""
        )
    }
}
