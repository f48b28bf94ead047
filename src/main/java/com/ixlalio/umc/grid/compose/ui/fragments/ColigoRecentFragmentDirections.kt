/*
 * Builds the Navigation `NavDirections` objects for moves out of the recents screen. Each
 * companion factory wraps its parameters in a private data class. That class reports a navigation
 * action resource as `actionId` and copies every field into a fresh `Bundle` under a fixed string
 * key. The one route without parameters uses `ActionOnlyNavDirections` instead. The key strings
 * have to match the argument names the destination reads, or the value will not be found there.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvevik.vera.R

/**
 * The private constructor keeps the class from being instantiated, so the companion functions are
 * the only entry points.
 */
class ColigoRecentFragmentDirections private constructor() {
    /**
     * Being a data class, two instances built with the same `fromContacts` are equal and hash
     * alike.
     */
    private data class ActionFragmentRecentToFragmentShomiDetails(
        val fromContacts: Boolean
    ) : NavDirections {
        override val actionId: Int = R.id.action_fragment_recent_to_fragment_shomi_details

        override val arguments: Bundle
            @SuppressLint("SyntheticAccessor")
            get() {
                // A new `Bundle` is built on every read of `arguments`, so changing one returned
                // bundle does not affect the next.
                val result = Bundle()
                result.putBoolean("fromContacts", this.fromContacts)
                return result
            }
    }

    private data class ActionFragmentRecentToFragmentDialpad(
        val number: String?
    ) : NavDirections {
        override val actionId: Int = R.id.action_fragment_recent_to_fragment_dialpad

        override val arguments: Bundle
            @SuppressLint("SyntheticAccessor")
            get() {
                val result = Bundle()
                // `putString` accepts null, so a null `number` still leaves the "number" key
                // present with a null value.
                result.putString("number", this.number)
                return result
            }
    }

    private data class ActionFragmentRecentsToFragmentTranscription(
        val recentId: String
    ) : NavDirections {
        override val actionId: Int = R.id.action_fragment_recents_to_fragment_transcription

        override val arguments: Bundle
            @SuppressLint("SyntheticAccessor")
            get() {
                val result = Bundle()
                result.putString("recentId", this.recentId)
                return result
            }
    }

    /**
     * Holds seventeen fields. The factory below fills them positionally, so their order here and
     * there must stay in step.
     */
    private data class ActionFragmentRecentToFragmentContactDetails(
        val userId: String,
        val localContactId: Long,
        val displayName: String,
        val avatar: String,
        val jobTitle: String,
        val extension: String,
        val phoneNumbers: String,
        val emails: String,
        val isPhonebookContact: Boolean,
        val isLocalContact: Boolean,
        val isRosterUser: Boolean,
        val isFavourite: Boolean,
        val remoteId: String,
        val recentName: String,
        val recentNumber: String,
        val fromContacts: Boolean,
        val displayRecentsTitle: Boolean
    ) : NavDirections {
        override val actionId: Int = R.id.action_fragment_recent_to_fragment_contact_details

        override val arguments: Bundle
            @SuppressLint("SyntheticAccessor")
            get() {
                val result = Bundle()
                result.putString("userId", this.userId)
                // Stored with `putLong`, so the receiving side must read it as a `Long`; an `Int`
                // read would not match the stored type.
                result.putLong("localContactId", this.localContactId)
                result.putString("displayName", this.displayName)
                result.putString("avatar", this.avatar)
                result.putString("jobTitle", this.jobTitle)
                result.putString("extension", this.extension)
                // `phoneNumbers` and `emails` each travel as a single `String` rather than a list.
                result.putString("phoneNumbers", this.phoneNumbers)
                result.putString("emails", this.emails)
                result.putBoolean("isPhonebookContact", this.isPhonebookContact)
                result.putBoolean("isLocalContact", this.isLocalContact)
                result.putBoolean("isRosterUser", this.isRosterUser)
                result.putBoolean("isFavourite", this.isFavourite)
                result.putString("remoteId", this.remoteId)
                result.putString("recentName", this.recentName)
                result.putString("recentNumber", this.recentNumber)
                // `fromContacts` uses the same key as in the details action above, so both
                // destinations read it under one name.
                result.putBoolean("fromContacts", this.fromContacts)
                result.putBoolean("displayRecentsTitle", this.displayRecentsTitle)
                return result
            }
    }

    companion object {
        fun actionFragmentRecentToFragmentShomiDetails(fromContacts: Boolean): NavDirections =
            ActionFragmentRecentToFragmentShomiDetails(fromContacts)

        fun actionFragmentRecentToFragmentDialpad(number: String?): NavDirections =
            ActionFragmentRecentToFragmentDialpad(number)

        /**
         * The only route that passes no data; `ActionOnlyNavDirections` supplies an empty
         * arguments bundle.
         */
        fun actionFragmentRecentsToFragmentRecentsSource(): NavDirections =
            ActionOnlyNavDirections(R.id.action_fragment_recents_to_fragment_recents_source)

        fun actionFragmentRecentsToFragmentTranscription(recentId: String): NavDirections =
            ActionFragmentRecentsToFragmentTranscription(recentId)

        /**
         * Arguments are forwarded by position. Swapping two neighbouring `String` parameters, such
         * as `recentName` and `recentNumber`, would still compile but would deliver each value
         * under the other's key.
         */
        fun actionFragmentRecentToFragmentContactDetails(
            userId: String,
            localContactId: Long,
            displayName: String,
            avatar: String,
            jobTitle: String,
            extension: String,
            phoneNumbers: String,
            emails: String,
            isPhonebookContact: Boolean,
            isLocalContact: Boolean,
            isRosterUser: Boolean,
            isFavourite: Boolean,
            remoteId: String,
            recentName: String,
            recentNumber: String,
            fromContacts: Boolean,
            displayRecentsTitle: Boolean
        ): NavDirections = ActionFragmentRecentToFragmentContactDetails(
                userId, localContactId, displayName, avatar, jobTitle, extension, phoneNumbers,
                emails, isPhonebookContact, isLocalContact, isRosterUser, isFavourite, remoteId,
                recentName, recentNumber, fromContacts, displayRecentsTitle
                )
    }
}
