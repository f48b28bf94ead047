/*
 * Maps raw presence entries from the server onto the app's presence and BLF options, and narrows
 * contact and favourite lists to the users who are currently online. The functions keep no state.
 * They match people by comparing ids as strings, so a numeric user id must render exactly as the
 * entry's employeeId does. Online filtering keys on the pair of employee id and site id, while the
 * per-user lookups key on the employee id alone.
 */
package com.ixlalio.umc.swyx.utils

import com.galvevik.vera.swyx.entity.data.SwyxContactPresenceDto
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.galvevik.vera.swyx.entity.model.SwyxFavorite
import com.ixlalio.umc.swyx.model.SwyxBLFOption
import com.ixlalio.umc.swyx.model.SwyxPresenceOption

object PresenceHelper {

    /**
     * Method to filter favourite contacts whether they are online or not
     * */
    fun filterFavouriteOnlineUsers(
        presenceList: List<SwyxContactPresenceDto>,
        favList: List<SwyxFavorite>
    ): List<SwyxFavorite> {
        val filteredUsersList = ArrayList<SwyxFavorite>()
        // presence status 1 marks an online user
        val onlineUsers: List<Pair<String, String>> = presenceList
            .filter { it.presenceState?.presenceStatus == 1 }
            .map { Pair(it.employeeId.orEmpty(), it.siteId.orEmpty()) }
        filteredUsersList.addAll(
            favList.filter { contact ->
                contact.employee?.employeeId != null && contact.employee?.siteId != null &&
                        (contact.employee!!.employeeId.toString() to contact.employee!!.siteId.toString()) in onlineUsers
            }
        )
        return filteredUsersList
    }

    /**
     * Method to filter contacts whether they are online or not
     * */
    fun filterOnlineUsers(
        presenceList: List<SwyxContactPresenceDto>,
        contactList: List<EmployeeContact>
    ): List<EmployeeContact> {
        val filteredUsersList = ArrayList<EmployeeContact>()
        // presence status 1 marks an online user
        val onlineUsers: List<Pair<String, String>> = presenceList
            .filter { it.presenceState?.presenceStatus == 1 }
            .map { Pair(it.employeeId.orEmpty(), it.siteId.orEmpty()) }
        filteredUsersList.addAll(
            contactList.filter { contact ->
                (contact.employeeId.toString() to contact.siteId.toString()) in onlineUsers
            }
        )
        return filteredUsersList
    }

    /**
     * Method to find the default presence status from the presence list
     * */
    fun findPresenceForUser(
        userId: Long,
        presenceList: List<SwyxContactPresenceDto>
    ): SwyxPresenceOption {
        var onlineStatus = SwyxPresenceOption.Idle
        for (userPresence in presenceList) {
            if (userPresence.employeeId == userId.toString()) {
                // A null or unlisted status leaves the value from an earlier entry, or Idle,
                // unchanged.
                when (userPresence.presenceState?.presenceStatus) {
                    0 -> {
                        onlineStatus = SwyxPresenceOption.Offline
                    }

                    1 -> {
                        onlineStatus = SwyxPresenceOption.Available
                    }

                    2,
                    5 -> {
                        onlineStatus = SwyxPresenceOption.DoNotDisturb
                    }

                    3 -> {
                        onlineStatus = SwyxPresenceOption.Offline
                    }

                    4 -> {
                        onlineStatus = SwyxPresenceOption.Away
                    }
                }
            }
        }
        return onlineStatus
    }


    /**
     * Method to find custom presence status of the user from the presence list
     * */
    fun findCustomPresenceForUser(
        userId: Long,
        presenceList: List<SwyxContactPresenceDto>
    ): SwyxContactPresenceDto? {
        for (userPresence in presenceList) {
            if (userPresence.employeeId == userId.toString()) {
                return userPresence
            }
        }
        return null
    }

    /**
     * Method to find the BLF presence status from the presence list
     * */
    fun findBLFForUser(userId: Long, presenceList: List<SwyxContactPresenceDto>): SwyxBLFOption {
        var onlineStatus = SwyxBLFOption.Idle
        for (userPresence in presenceList) {
            if (userPresence.employeeId == userId.toString()) {
                when (userPresence.presenceState?.presenceStatus) {
                    0,
                    3 -> {
                        onlineStatus = SwyxBLFOption.Unavailable
                    }

                    1,
                    4,
                    5 -> {
                        // Forwarding is consulted only for these statuses, so a user shown as Busy
                        // or Unavailable stays that way even with forwarding enabled.
                        onlineStatus =
                            if (userPresence.presenceState?.isForwardingEnabled == true) SwyxBLFOption.Forwarded else SwyxBLFOption.Idle
                    }

                    2 -> {
                        onlineStatus = SwyxBLFOption.Busy
                    }
                }
            }
        }
        return onlineStatus
    }
}
