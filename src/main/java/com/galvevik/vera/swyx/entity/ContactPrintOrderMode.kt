/*
 * Names the two contact name print orders, each with an integer mode.
 */
package com.galvevik.vera.swyx.entity

enum class ContactPrintOrderMode(val mode: Int) {
    FIRSTNAME_LASTNAME(1),
    LASTNAME_FIRSTNAME(2)
}
