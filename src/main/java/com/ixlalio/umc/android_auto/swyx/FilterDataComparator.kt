package com.ixlalio.umc.android_auto.swyx

import com.galvevik.vera.utils.common.interfaces.ContactItem

import java.util.Locale

/**
 * Orders by lowercased name; a null name counts as empty and sorts first.
 */
private class FilterDataComparator : Comparator<ContactItem> {
    override fun compare(o: ContactItem, o1: ContactItem): Int {
        return compareValues(
            o.name?.lowercase(Locale.getDefault()) ?: "",
            o1.name?.lowercase(Locale.getDefault()) ?: ""
        )
    }
}
