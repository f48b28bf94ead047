/*
 * Decides whether one call log entry belongs to a contact. Anonymous criteria match only anonymous
 * entries. Otherwise any equal structured ID wins, and only then are numbers compared.
 */
package com.ixlalio.umc.grid.compose.viewmodel.recent

/**
 * Determine whether a call log entry belongs to the contact criteria.
 * Prefers structured IDs, then falls back to phone-number matching.
 */
internal fun ColigoUICallLog.matchesContact(
    criteria: ContactRecentCriteria,
    normalizedNumbers: Set<String>,
    normalizeNumber: (String?) -> String?
): Boolean {
    // Anonymous criteria return here, so IDs and numbers are never consulted.
    if (criteria.anonymous) {
        return callBackNumber.equals("anonymous", ignoreCase = true) || caller.isNullOrBlank()
    }

    criteria.rosterId?.let { id -> if (rosterData?.id == id) return true }
    criteria.rosterIdentity?.let { identity ->
        if (rosterData?.identity == identity) return true
    }
    criteria.localContactId?.let { id ->
        if (localContactData?.id == id) return true
    }
    criteria.phonebookId?.let { id ->
        if (phonebookData?.id == id) return true
    }
    criteria.nonUserExtensionId?.let { id ->
        if (nonUserExtensionData?.id == id) return true
    }

    if (normalizedNumbers.isEmpty()) return false

    // Caller, callee and callback number each pass through normalizeNumber, with nulls dropped,
    // and must equal an entry of normalizedNumbers.
    return sequenceOf(callBackNumber, caller, callee)
        .mapNotNull(normalizeNumber)
        .any { it in normalizedNumbers }
}
