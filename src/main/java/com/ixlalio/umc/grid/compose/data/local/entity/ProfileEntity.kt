package com.ixlalio.umc.grid.compose.data.local.entity

/**
 * The user's own profile as the profile tab last showed it, one row in table profile. Emails and
 * phone numbers are lists of value and label maps, stored as JSON by HashMapListConverter.
 */
data class ProfileEntity(
    val id: String,
    val displayName: String,
    val jobTitle: String,
    val extension: String,
    val avatar: String,
    val avtDownloadLink: String,
    val emailsList: List<HashMap<String, String>>,
    val phoneNumbersList: List<HashMap<String, String>>,
    val callerId: String?,
)
