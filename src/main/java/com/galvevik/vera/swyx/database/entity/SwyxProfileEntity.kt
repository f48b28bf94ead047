/*
 * Holds one cached user profile: its id, name, email, custom presence text, avatar, and a list of
 * string-to-string maps for its numbers.
 */
package com.galvevik.vera.swyx.database.entity

import java.util.HashMap

data class SwyxProfileEntity(
    val id: String,
    val name: String,
    val userEmail: String,
    val customPresenceState: String,
    val avatar: String,
    val numbers: List<HashMap<String, String>>
)
