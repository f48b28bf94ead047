/*
 * Lists contact sort modes: UNDEFINED has code 0, and the two name orders have 1 and 2.
 */
package com.galvevik.vera.swyx.entity

enum class ContactSortFieldMode(val mode: Int) {
    UNDEFINED(0),
    FIRSTNAME_LASTNAME(1),
    LASTNAME_FIRSTNAME(2)
}
