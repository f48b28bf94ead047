/*
 * Builds the navigation requests that leave the recents screen. Each companion factory wraps its
 * arguments in a private NavDirections value, and that value turns them into a Bundle keyed by
 * argument name when the navigation library reads it. Callers only see the NavDirections
 * interface, so the concrete types can change without touching call sites. Three routes carry
 * data, and the one to the recent sources screen carries only its action id.
 */
package com.ixlalio.umc.swyx.fragment

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvevik.vera.R

/**
 * The private constructor leaves the companion object as the only entry point, so nothing creates
 * an instance of the outer class.
 */
class SwyxRecentsFragmentDirections private constructor() {
  /**
   * Being a data class, two requests holding the same number compare equal.
   */
  private data class ActionFragmentRecentToFragmentDialpad2(
    val number: String?
  ) : NavDirections {
    override val actionId: Int = R.id.action_fragment_recent_to_fragment_dialpad2

    /**
     * Rebuilt on every read, so each reader gets its own Bundle. A null number is stored as null
     * under "number" rather than the key being left out.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("number", this.number)
        return result
      }
  }

  /**
   * Carries the twenty values the contact details screen reads. All are passed positionally, so
   * this order must match the order the factory below passes them in.
   */
  private data class ActionFragmentRecentToFragmentContactDetails(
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
    override val actionId: Int = R.id.action_fragment_recent_to_fragment_contact_details

    /**
     * Each key string must match what the receiving screen reads, and so must the put type.
     * contactType goes in as an Int and localContactId as a Long, so reading either with another
     * type gives a default instead of the value.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putInt("contactType", this.contactType)
        result.putString("userId", this.userId)
        result.putString("rosterUserIdentity", this.rosterUserIdentity)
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

  /**
   * callID is the only value that is not a String and is stored with putInt.
   */
  private data class ActionFragmentRecentToVoicemailTranscription(
    val transcription: String,
    val time: String,
    val avatar: String,
    val callID: Int,
    val userID: String,
    val name: String,
    val callbackNumber: String
  ) : NavDirections {
    override val actionId: Int = R.id.action_fragment_recent_to_voicemail_transcription

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("transcription", this.transcription)
        result.putString("time", this.time)
        result.putString("avatar", this.avatar)
        result.putInt("callID", this.callID)
        result.putString("userID", this.userID)
        result.putString("name", this.name)
        result.putString("callbackNumber", this.callbackNumber)
        return result
      }
  }

  companion object {
    /**
     * Accepts null for number, unlike every other String parameter in this class.
     */
    fun actionFragmentRecentToFragmentDialpad2(number: String?): NavDirections =
        ActionFragmentRecentToFragmentDialpad2(number)

    /**
     * Because the arguments are positional, two neighbours of the same type, such as
     * isLocalContact and isRosterUser, can be swapped without a compile error.
     */
    fun actionFragmentRecentToFragmentContactDetails(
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
    ):
        NavDirections = ActionFragmentRecentToFragmentContactDetails(contactType, userId,
        rosterUserIdentity, localContactId, displayName, avatar, jobTitle, extension, phoneNumbers,
        employeeNumbers, emails, isPhonebookContact, isLocalContact, isRosterUser, isFavourite,
        fromContacts, showRecents, isUnknown, chatUserId, companyName)

    /**
     * Uses the library's ActionOnlyNavDirections, whose arguments Bundle is empty, since this
     * route passes no data.
     */
    fun actionFragmentRecentToFragmentRecentSources(): NavDirections = ActionOnlyNavDirections(R.id.action_fragment_recent_to_fragment_recent_sources)

    /**
     * Passes the seven values unchanged into the request, which copies them into the Bundle built
     * above.
     */
    fun actionFragmentRecentToVoicemailTranscription(
      transcription: String,
      time: String,
      avatar: String,
      callID: Int,
      userID: String,
      name: String,
      callbackNumber: String
    ): NavDirections = ActionFragmentRecentToVoicemailTranscription(transcription, time, avatar,
        callID, userID, name, callbackNumber)
  }
}
