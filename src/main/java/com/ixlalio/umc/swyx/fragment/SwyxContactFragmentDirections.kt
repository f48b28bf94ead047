/*
 * Builds the navigation actions that leave the contacts screen, either to the dial pad or to the
 * contact details screen. Each action is a NavDirections object that pairs an action id with a
 * Bundle of arguments. Callers can only reach them through the companion factory functions,
 * because the class and both action types are private. The returned object is handed to a
 * NavController. The arguments getter builds a new Bundle on every read, so changing one Bundle
 * never affects the action or later reads.
 */
package com.ixlalio.umc.swyx.fragment

import android.os.Bundle
import androidx.navigation.NavDirections
import com.galvevik.vera.R

/**
 * The private constructor stops any instance of this class from being created, so all access goes
 * through the companion object.
 */
class SwyxContactFragmentDirections private constructor() {
    /**
     * Being a data class gives value equality, so two dial pad actions with the same number
     * compare equal.
     */
    private data class ActionFragmentContactsToFragmentDialpad(
        val number: String?
    ) : NavDirections {
        /**
         * This id must match an action declared in the navigation graph, or navigating with it
         * fails.
         */
        override val actionId: Int = R.id.action_fragment_contacts_to_fragment_dialpad

        override val arguments: Bundle
            get() {
                val result = Bundle()
                // The number may be null, and null is then stored under the key. The key string
                // must match the argument name that the destination reads.
                result.putString("number", this.number)
                return result
            }
    }

    private data class ActionFragmentContactsToFragmentContactDetails(
        val contactType: Int,
        val userId: String,
        val rosterUserIdentity: String,
        val localContactId: Long,
        val displayName: String,
        val avatar: String,
        val jobTitle: String,
        val extension: String,
        val phoneNumbers: String,
        val employeeNumbers: String,
        val emails: String,
        val isPhonebookContact: Boolean,
        val isLocalContact: Boolean,
        val isRosterUser: Boolean,
        val isFavourite: Boolean,
        val fromContacts: Boolean,
        val showRecents: Boolean,
        val isUnknown: Boolean,
        val chatUserId: String,
        val companyName: String
    ) : NavDirections {
        /**
         * This id names the contacts to contact details action in the navigation graph.
         */
        override val actionId: Int = R.id.action_fragment_contacts_to_fragment_contact_details

        override val arguments: Bundle
            get() {
                // All twenty constructor values are copied into this Bundle under keys named after
                // the properties.
                val result = Bundle()
                result.putInt("contactType", this.contactType)
                result.putString("userId", this.userId)
                result.putString("rosterUserIdentity", this.rosterUserIdentity)
                // The contact id is stored as a Long, so the destination must read it with
                // getLong. A read with another type gets a default value instead.
                result.putLong("localContactId", this.localContactId)
                result.putString("displayName", this.displayName)
                result.putString("avatar", this.avatar)
                result.putString("jobTitle", this.jobTitle)
                result.putString("extension", this.extension)
                result.putString("phoneNumbers", this.phoneNumbers)
                result.putString("employeeNumbers", this.employeeNumbers)
                result.putString("emails", this.emails)
                result.putBoolean("isPhonebookContact", this.isPhonebookContact)
                result.putBoolean("isLocalContact", this.isLocalContact)
                result.putBoolean("isRosterUser", this.isRosterUser)
                result.putBoolean("isFavourite", this.isFavourite)
                result.putBoolean("fromContacts", this.fromContacts)
                result.putBoolean("showRecents", this.showRecents)
                result.putBoolean("isUnknown", this.isUnknown)
                result.putString("chatUserId", this.chatUserId)
                result.putString("companyName", this.companyName)
                return result
            }
    }

    companion object {
        /**
         * The return type is NavDirections, which keeps the private action class hidden from
         * callers.
         */
        fun actionFragmentContactsToFragmentDialpad(number: String?): NavDirections =
            ActionFragmentContactsToFragmentDialpad(number)

        /**
         * The parameters are passed on by position. Many adjacent ones share the type String or
         * Boolean, so swapping two of them still compiles but puts the values under the wrong
         * keys.
         */
        fun actionFragmentContactsToFragmentContactDetails(
            contactType: Int,
            userId: String,
            rosterUserIdentity: String,
            localContactId: Long,
            displayName: String,
            avatar: String,
            jobTitle: String,
            extension: String,
            phoneNumbers: String,
            employeeNumbers: String,
            emails: String,
            isPhonebookContact: Boolean,
            isLocalContact: Boolean,
            isRosterUser: Boolean,
            isFavourite: Boolean,
            fromContacts: Boolean,
            showRecents: Boolean,
            isUnknown: Boolean,
            chatUserId: String,
            companyName: String
        ): NavDirections =
            ActionFragmentContactsToFragmentContactDetails(
                contactType,
                userId,
                rosterUserIdentity,
                localContactId,
                displayName,
                avatar,
                jobTitle,
                extension,
                phoneNumbers,
                employeeNumbers,
                emails,
                isPhonebookContact,
                isLocalContact,
                isRosterUser,
                isFavourite,
                fromContacts,
                showRecents,
                isUnknown,
                chatUserId,
                companyName
            )
    }
}
