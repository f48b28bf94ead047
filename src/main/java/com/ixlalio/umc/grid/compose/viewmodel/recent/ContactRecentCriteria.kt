package com.ixlalio.umc.grid.compose.viewmodel.recent

/**
 * Snapshot of flags, IDs, and numbers that describe one contact.
 */
data class ContactRecentCriteria(
    val rosterId: String? = null,
    val rosterIdentity: String? = null,
    val localContactId: Long? = null,
    val phonebookId: String? = null,
    val nonUserExtensionId: String? = null,
    val numbers: Set<String> = emptySet(),
    val anonymous: Boolean = false
)
