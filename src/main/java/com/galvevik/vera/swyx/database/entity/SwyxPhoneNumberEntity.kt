/*
 * Holds a phone number's internal and public numbers, owner and type.
 */
package com.galvevik.vera.swyx.database.entity

data class SwyxPhoneNumberEntity(
    val internalNumber: String,
    val publicNumbers: List<String>,
    val owner: String,
    val type: Int
) {
}
