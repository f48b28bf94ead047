/*
 * Immutable contact record with a non-null Long id; every field except id and isFavorite may be
 * null.
 */
package com.ixlalio.umc.grid.compose.viewmodel.recent

import android.net.Uri
import com.galvevik.vera.grid.phonebook.local.LocalContactPhone

data class LocalContactData(
    val id: Long,
    val avatar: Uri?,
    val name: String?,
    val company: String?,
    val emails: List<String>?,
    val isFavorite: Boolean = false,
    val phones: List<LocalContactPhone>?
)
