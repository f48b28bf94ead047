/*
 * Orders roster users by their display-name field value; compareValues puts nulls first.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.galvevik.vera.grid.roster.RosterUser
import java.util.Comparator

class RosterDisplayNameComparator : Comparator<RosterUser> {
    override fun compare(o1: RosterUser, o2: RosterUser): Int {
        return compareValues(o1.getFieldValue(RosterUser.DISPLAY_NAME),
            o2.getFieldValue(RosterUser.DISPLAY_NAME))
    }
}
