/*
 * Builds a fresh list with the phone number first unless empty, then roster numbers in order,
 * duplicates kept.
 */
package com.ixlalio.umc.swyx.fragment

internal fun combineRosterNumbers(phoneNumber: String, rosterNumbers: List<String>): List<String> {
    val numbers = ArrayList<String>()
    if (phoneNumber.isNotEmpty()) {
        numbers.add(phoneNumber)
    }
    if (rosterNumbers.isNotEmpty()) {
        numbers.addAll(rosterNumbers)
    }
    return numbers
}
