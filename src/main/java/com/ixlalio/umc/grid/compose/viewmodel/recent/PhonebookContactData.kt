/*
 * Immutable contact record in which every field except isFavorite is nullable, so callers must
 * handle missing ids, names and numbers; isFavorite defaults to false.
 */
package com.ixlalio.umc.grid.compose.viewmodel.recent

import com.ixlalio.umc.calls.models.PhoneNumber

data class PhonebookContactData(
    val id: String?,
    val firstName: String?,
    val lastName: String?,
    val prefix: String?,
    val jobTitle: String?,
    val externalReference: String?,
    val mainGroupId: String?,
    val company: String?,
    val email: String?,
    val extension: String?,
    val numbers: List<PhoneNumber>?,
    val numbersRaw: String?,
    val isFavorite: Boolean = false
)
