/*
 * Builds the navigation requests that lead from the contacts screen to three destinations: the
 * dialpad, the Shomi details screen and the contact details screen. Each private data class pairs
 * a fixed action id from R with a Bundle of arguments, keyed by names that the receiving screen
 * must read back with the same keys and types. Callers cannot create these classes directly. They
 * go through the companion factory functions, which hand back only the NavDirections interface for
 * use with the navigation library.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import androidx.navigation.NavDirections
import com.galvevik.vera.R

/**
 * The private constructor keeps this class from being instantiated, so the companion factories are
 * the only entry point.
 */
class ColigoContactFragmentDirections private constructor() {
    /**
     * Being a data class, two instances with the same number compare equal.
     */
    private data class ActionFragmentContactsToFragmentDialpad(
        val number: String?,
    ) : NavDirections {
        override val actionId: Int = R.id.action_fragment_contacts_to_fragment_dialpad

        override val arguments: Bundle
            get() {
                // A new Bundle is built on every read of arguments, so changes a caller makes to
                // one returned Bundle do not show up in later reads.
                val result = Bundle()
                // A null number is still stored, so the "number" key is present with a null value.
                result.putString("number", this.number)
                return result
            }
    }

    private data class ActionFragmentContactsToFragmentShomiDetails(
        val fromContacts: Boolean,
    ) : NavDirections {
        override val actionId: Int = R.id.action_fragment_contacts_to_fragment_shomi_details

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putBoolean("fromContacts", this.fromContacts)
                return result
            }
    }

    /**
     * Phone numbers and emails each travel as a single String, so any splitting into separate
     * entries is left to the receiver.
     */
    private data class ActionFragmentContactsToFragmentContactDetails(
        val userId: String,
        val rosterUserIdentity: String,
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
        val companyName: String,
        val fromContacts: Boolean = true,
        val displayRecentsTitle: Boolean = false,
    ) : NavDirections {
        override val actionId: Int = R.id.action_fragment_contacts_to_fragment_contact_details

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("userId", this.userId)
                result.putString("rosterUserIdentity", this.rosterUserIdentity)
                result.putLong("localContactId", this.localContactId)
                result.putString("displayName", this.displayName)
                result.putString("avatar", this.avatar)
                result.putString("jobTitle", this.jobTitle)
                result.putString("extension", this.extension)
                result.putString("phoneNumbers", this.phoneNumbers)
                result.putString("emails", this.emails)
                result.putBoolean("isPhonebookContact", this.isPhonebookContact)
                result.putBoolean("isLocalContact", this.isLocalContact)
                result.putBoolean("isRosterUser", this.isRosterUser)
                result.putBoolean("isFavourite", this.isFavourite)
                // Because fromContacts and displayRecentsTitle have defaults, callers that omit
                // them still send both keys, as true and false.
                result.putBoolean("fromContacts", this.fromContacts)
                result.putBoolean("displayRecentsTitle", this.displayRecentsTitle)
                // companyName is put last even though it is declared before fromContacts; this is
                // harmless because Bundle values are read back by key, not by position.
                result.putString("companyName", this.companyName)
                return result
            }
    }

    companion object {
        fun actionFragmentContactsToFragmentDialpad(number: String?): NavDirections =
            ActionFragmentContactsToFragmentDialpad(number)

        fun actionFragmentContactsToFragmentShomiDetails(fromContacts: Boolean): NavDirections =
            ActionFragmentContactsToFragmentShomiDetails(fromContacts)

        /**
         * For example, a call that passes only the fourteen required values produces a Bundle with
         * fromContacts = true and displayRecentsTitle = false.
         */
        fun actionFragmentContactsToFragmentContactDetails(
            userId: String,
            rosterUserIdentity: String,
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
            companyName: String,
            fromContacts: Boolean = true,
            displayRecentsTitle: Boolean = false,
        ): NavDirections = ActionFragmentContactsToFragmentContactDetails(
            userId,
            rosterUserIdentity,
            localContactId,
            displayName,
            avatar,
            jobTitle,
            extension,
            phoneNumbers,
            emails,
            isPhonebookContact,
            isLocalContact,
            isRosterUser,
            isFavourite,
            companyName,
            fromContacts,
            displayRecentsTitle
        )
    }
}
