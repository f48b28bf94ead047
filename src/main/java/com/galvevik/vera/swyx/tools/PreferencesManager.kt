/*
 * Declares one contract for app settings: sign-in and credential values, server addresses, SIP and
 * push tokens, dial, connection and forwarding modes, contact sorting and sync markers, chat mutes
 * and drafts, and data awaiting database migration. Most entries are plain Kotlin properties.
 * Several are exposed as a read-only val written through a separate setter function, so how the
 * two sides relate is left to the implementation.
 */
package com.galvevik.vera.swyx.tools

import com.galvevik.vera.swyx.entity.ContactPrintOrderMode
import com.galvevik.vera.swyx.entity.ContactSortFieldMode
import com.galvevik.vera.swyx.entity.HideNumberMode
import com.galvevik.vera.swyx.entity.Operation
import com.galvevik.vera.swyx.entity.SwyxConnectionMode
import com.galvevik.vera.swyx.entity.SwyxConnectorType
import com.galvevik.vera.swyx.entity.SwyxDialMode
import com.galvevik.vera.swyx.entity.SyncInfo
import com.galvevik.vera.swyx.entity.model.ContactNumber
import com.galvevik.vera.swyx.entity.model.ServerMode

import java.util.Date

interface PreferencesManager {
    var isSignedIn: Boolean
    var isFirstLogin: Boolean
    var rememberPassword: Boolean
    var askOnEmptyPassword: Boolean
    var tenant: String?
    var uUID: String?
    var realm: String?
    var oemId: String?
    var userName: String?
    var password: String?
    val clearPassword: Date?
    var externalMasterServer: String?
    var externalSlaveServer: String?
    var internalMasterServer: String?
    var internalSlaveServer: String?
    var sipToken: String?
    var sipTokenTimestamp: Date?
    var registrar: String?
    val serverMode: String?
    fun setServerMode(serverMode: ServerMode)
    /**
     * The dial pad number is a getter and setter function pair rather than a property, and the
     * setter accepts null.
     */
    fun getDialPadPhoneNumber(): String?
    fun setDialPadPhoneNumber(number: String?)
    var connectorType: SwyxConnectorType
    var dialMode: SwyxDialMode
    var connectionMode: SwyxConnectionMode
    var forwardAllCalls: Boolean
    var forwardBusy: Boolean
    var forwardNoReply: Boolean
    var globalRingtoneId: String?
    val doNotDisturbEnabled: Boolean
    var isLogEnabled: Boolean
    val isChatEnabled: Boolean
    /**
     * Setter paired with the read-only isChatEnabled declared above.
     */
    fun setChatEnabled(enabled: Boolean)
    val isSetLocalContactsEnabled: Boolean
    var isLocalContactsEnabled: Boolean
    var contactSortFieldMode: ContactSortFieldMode?
    var contactPrintOrderMode: ContactPrintOrderMode?
    var contactSwapCorrectForeLastNameOrder: Boolean
    /**
     * These sync and presence timestamps are raw Long values, unlike the Date-typed
     * sipTokenTimestamp. unsetLocalContactsLastSyncTimestamp below is declared as a separate call
     * for the first of them.
     */
    var localContactsLastSyncTimestamp: Long
    var restContactPresenceTimestamp: Long
    var restPhonebookTimestamp: Long
    /**
     * The incoming-call test flag is a function pair rather than a property.
     */
    fun setCallIncomingTestRunning(isTestRunning: Boolean)
    fun isCallIncomingTestRunning(): Boolean
    var certContainer: ByteArray?
    var certThumbPrint: String?
    var certPassCode: String?
    var currentlyConnectedServer: String?
    var outgoingNumber: String?
    var forwardNoReplyAfterSeconds: Long
    /**
     * Each of the three forwarding targets has a matching non-null SyncInfo declared below.
     * forwardNoReplyAfterSeconds holds its delay as a Long.
     */
    var forwardNoReplyForwardTo: String?
    var forwardBusyForwardTo: String?
    var forwardAllCallsForwardTo: String?
    var forwardNoReplyForwardToSyncInfo: SyncInfo
    var forwardBusyForwardToSyncInfo: SyncInfo
    var forwardAllCallsForwardToSyncInfo: SyncInfo

    val onlineHelpUri: String?

    var phoneLockStateBeforeCall: Boolean
    var pnToken: String?
    val favoriteNumbersForDbMigration: List<ContactNumber>?
    fun setFavoriteNumbersForDbMigration(contactNumbers: List<ContactNumber>?)
    /**
     * The setter accepts null, yet getOperations returns a non-null list, so an implementation
     * must produce a list even after null was set.
     */
    fun setOperations(operations: List<Operation>?)
    fun getOperations(): List<Operation>
    var hideCallerIdMode: HideNumberMode
    /**
     * IM email and password are nullable function pairs.
     */
    fun setIMEmail(imEmail: String?)
    fun getIMEmail(): String?
    fun getIMPassword(): String?
    fun setIMPassword(password: String?)

    /**
     * Add and remove both take nullable chat ids, and the getter returns a mutable list of
     * nullable ids.
     */
    fun addMutedConversation(chatId: String?)
    fun removeMutedConversation(chatId: String?)
    fun getMutedConversations(): MutableList<String?>

    /**
     * Storing a draft needs a non-null chat id, while reading and removing accept null. Removal
     * also takes the message.
     */
    fun putDraftMessageForConversation(chatId: String, message: String?)
    fun getDraftMessageForConversation(chatId: String?): String?
    fun removeDraftMessageForConversation(chatId: String?, message: String?)

    fun clear()
    fun removeRuntimeConfigsAfterReauth()

    /**
     * Setter for the read-only clearPassword declared above; takes a Date or null.
     */
    fun setClearPasswordTimestamp(timestamp: Date?)

    fun hasFullLoginData(): Boolean

    fun unsetLocalContactsLastSyncTimestamp()
    /**
     * Both in-progress flags are write-only in this contract, since no getter is declared for
     * them.
     */
    fun setIsFavoriteSyncInProgress(isFavoriteSyncInProgress: Boolean)
    fun setIsContactSyncInProgress(isContactSyncInProgress: Boolean)
    fun hasFavoritesWaitingForMigration(): Boolean
}
