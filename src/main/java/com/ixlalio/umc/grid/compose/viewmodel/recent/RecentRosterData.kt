package com.ixlalio.umc.grid.compose.viewmodel.recent

import com.galvevik.vera.grid.roster.RosterUser
import com.ixlalio.umc.grid.compose.utils.PresenceType

/**
 * Roster-Daten fuer die UI-Anzeige.
 */
data class RecentRosterData(
    val id: String? = null,
    val name: String? = null,
    val company: String? = null,
    val identity: String? = null,
    val jobTitle: String? = null,
    val extension: String? = null,
    val avatarUrl: String? = null,
    val isFavorite: Boolean = false,
    val presenceType: PresenceType = PresenceType.UNKNOWN,
    val callActivity: String? = null,
    val presenceActivity: String? = null,
    val showPresenceBadge: Boolean = false,
    val roster: RosterUser,
)
