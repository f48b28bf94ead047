/*
 * Orders contact items by name; compareValues sorts a null name before any non-null name.
 */
package com.ixlalio.umc.swyx.viewmodel

import com.galvevik.vera.utils.common.interfaces.ContactItem

internal class ContactNameComparator : Comparator<ContactItem> {
    override fun compare(o1: ContactItem, o2: ContactItem): Int = compareValues(o1.name, o2.name)
}
