package com.ixlalio.umc.swyx.repository

import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.ixlalio.umc.swyx.utils.ImageToolsHelper
import com.ixlalio.umca.App
import java.util.concurrent.CopyOnWriteArrayList

/**
 * In-memory store for Swyx employee contacts, with lookups by
 * extension number.
 */
public object EmployeeRepository {
    /** List of every employee loaded so far. */
    public val employees: MutableList<EmployeeContact> = CopyOnWriteArrayList()

    /**
     * Returns the employee's display name for the given [extension], or
     * [extension] itself if no matching employee is loaded or it has no
     * display name.
     */
    public fun resolveEmployeeDisplayName(extension: String): String {
        // Iterates a snapshot of the copy-on-write list, so concurrent additions cannot break the
        // search; when several employees list the extension, the first one wins.
        val contact = employees.filterNotNull().firstOrNull { e ->
            e.numbers?.any { it?.number == extension } == true
        }
        // A matched employee with a null display name also falls back to the extension.
        return contact?.displayName ?: extension
    }

    /**
     * Returns the avatar image URI string for the given [extension], or
     * an empty string if no matching employee is loaded.
     */
    public fun resolveEmployeeAvatar(extension: String): String {
        val contact = employees.filterNotNull().firstOrNull { e ->
            e.numbers?.any { it?.number == extension } == true
        }
        // Image lookup only runs for a matched employee.
        return contact?.let {
            ImageToolsHelper.extractImageUri(
                ImageToolsHelper.getContactImage(App.appContext, it)
            ).toString()
        } ?: ""
    }
}
