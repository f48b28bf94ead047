/*
 * Persists account, server, call-forwarding, contact, chat and sync settings in one private
 * SharedPreferences file, each setting under its own fixed string key. Almost every property and
 * method goes through the small private get/set helpers at the bottom. Each setter writes through
 * one shared Editor and applies immediately. Dates are stored as text in a single synchronized
 * SimpleDateFormat. Lists and maps, such as operations, muted chats, drafts and favorites awaiting
 * migration, are stored as Jackson JSON strings and rewritten whole on every change. One flag, the
 * incoming-call test state, lives only in memory and is lost with the instance.
 */
package com.galvevik.vera.swyx.tools

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log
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
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID

class PreferencesManagerImpl(val context: Context) : PreferencesManager {
    override var isLogEnabled: Boolean
        get() = getBoolean("com.ixlalio.umca.swyx.PREF_LOG_ENABLED", false)
        set(enabled) {
            setBoolean("com.ixlalio.umca.swyx.PREF_LOG_ENABLED", enabled)
        }
    /**
     * The first read creates a random UUID and saves it through the setter, so later reads return
     * that same value until the key is cleared.
     */
    override var uUID: String?
        get() {
            var uuid = getString("com.ixlalio.umca.swyx.PREFS_UUID", null)
            if (uuid == null) {
                uuid = UUID.randomUUID().toString()
                uUID = uuid
            }
            return uuid
        }
        set(uuid) {
            setString("com.ixlalio.umca.swyx.PREFS_UUID", uuid)
        }
    override var userName: String?
        get() = getString("com.ixlalio.umca.swyx.USERNAME", null)
        set(userName) {
            setString("com.ixlalio.umca.swyx.USERNAME", userName)
        }

    override fun setServerMode(serverMode: ServerMode) {
        setString("com.ixlalio.umca.swyx.SERVER_MODE", serverMode.value)
    }

    override var password: String?
        get() = getString("com.ixlalio.umca.swyx.PASSWORD", null)
        set(password) = setString("com.ixlalio.umca.swyx.PASSWORD", password)

    override var certPassCode: String?
        get() = getString("com.ixlalio.umca.swyx.PREFS_CERT_PASSCODE", null)
        set(certPassCode) = setString("com.ixlalio.umca.swyx.PREFS_CERT_PASSCODE", certPassCode)

    override var certThumbPrint: String?
        get() = getString("com.ixlalio.umca.swyx.PREFS_CERT_THUMBPRINT", null)
        set(certThumbPrint) = setString("com.ixlalio.umca.swyx.PREFS_CERT_THUMBPRINT", certThumbPrint)

    /**
     * Stored as Base64 text. A malformed stored string makes decode throw
     * IllegalArgumentException, and the getter then returns null instead of failing.
     */
    override var certContainer: ByteArray?
        get() = try {
            Base64.decode(getString("com.ixlalio.umca.swyx.PREFS_CERT_CONTAINER", ""), Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            null
        }
        set(certContainer) = if (certContainer != null) {
            setString("com.ixlalio.umca.swyx.PREFS_CERT_CONTAINER", Base64.encodeToString(certContainer, Base64.DEFAULT))
        } else {
            setString("com.ixlalio.umca.swyx.PREFS_CERT_CONTAINER", null)
        }

    override var realm: String?
        get() = getString("com.ixlalio.umca.swyx.PREFS_REALM", null)
        set(realm) = setString("com.ixlalio.umca.swyx.PREFS_REALM", realm)

    override var pnToken: String?
        get() = getString("com.ixlalio.umca.swyx.PREFS_PN_TOKEN", null)
        set(token) = setString("com.ixlalio.umca.swyx.PREFS_PN_TOKEN", token)

    override var sipToken: String?
        get() = getString("com.ixlalio.umca.swyx.PREFS_SIP_TOKEN", null)
        set(token) = setString("com.ixlalio.umca.swyx.PREFS_SIP_TOKEN", token)

    override var sipTokenTimestamp: Date?
        get() = text2date(getString("com.ixlalio.umca.swyx.PREFS_SIPTOKEN_TIMESTAMP", null))
        set(timestamp) = setString("com.ixlalio.umca.swyx.PREFS_SIPTOKEN_TIMESTAMP", date2text(timestamp))

    override var currentlyConnectedServer: String?
        get() = getString("com.ixlalio.umca.swyx.PREFS_CONNECTED_SERVER", null)
        set(server) = setString("com.ixlalio.umca.swyx.PREFS_CONNECTED_SERVER", server)

    /**
     * Checks only whether the keys are present, not their values: the username must be present,
     * plus at least one of the internal or external master servers.
     */
    override fun hasFullLoginData(): Boolean {
        return sharedPreferences.contains("com.ixlalio.umca.swyx.USERNAME") &&
                (sharedPreferences.contains("com.ixlalio.umca.swyx.SERVER_INTERNAL_MASTER") || sharedPreferences.contains(
                    "com.ixlalio.umca.swyx.SERVER_EXTERNAL_MASTER"
                ))
    }

    override var connectorType: SwyxConnectorType
        get() {
            // When nothing is stored, the AUTOMATIC type's int is used, so an unconfigured install
            // reads back as AUTOMATIC.
            val storedValue = getInt("com.ixlalio.umca.swyx.REMOTE_CONNECTOR_MODE", SwyxConnectorType.AUTOMATIC.type)
            return SwyxConnectorType.fromInt(storedValue)
        }
        set(type) = setInt("com.ixlalio.umca.swyx.REMOTE_CONNECTOR_MODE", type.type)

    override var internalMasterServer: String?
        get() = getString("com.ixlalio.umca.swyx.SERVER_INTERNAL_MASTER", null)
        set(server) = setString("com.ixlalio.umca.swyx.SERVER_INTERNAL_MASTER", server)

    override var externalMasterServer: String?
        get() = getString("com.ixlalio.umca.swyx.SERVER_EXTERNAL_MASTER", null)
        set(server) = setString("com.ixlalio.umca.swyx.SERVER_EXTERNAL_MASTER", server)

    /**
     * Only the setServerMode method above writes this value. The elvis fallback keeps the result
     * non-null and AUTOMATIC when nothing usable is stored.
     */
    override val serverMode: String
        get() = getString("com.ixlalio.umca.swyx.SERVER_MODE", ServerMode.AUTOMATIC.value) ?: ServerMode.AUTOMATIC.value

    override var internalSlaveServer: String?
        get() = getString("com.ixlalio.umca.swyx.SERVER_INTERNAL_SLAVE", null)
        set(server) = setString("com.ixlalio.umca.swyx.SERVER_INTERNAL_SLAVE", server)

    override var externalSlaveServer: String?
        get() = getString("com.ixlalio.umca.swyx.SERVER_EXTERNAL_SLAVE", null)
        set(server) = setString("com.ixlalio.umca.swyx.SERVER_EXTERNAL_SLAVE", server)

    override var connectionMode: SwyxConnectionMode
        get() {
            val storedValue = getInt("com.ixlalio.umca.swyx.CONNECTION_MODE", SwyxConnectionMode.AUTOMATICALLY.mode)
            return SwyxConnectionMode.fromInt(storedValue)
        }
        set(mode) {
            setInt("com.ixlalio.umca.swyx.CONNECTION_MODE", mode.mode)
        }

    override var rememberPassword: Boolean
        get() = getBoolean("com.ixlalio.umca.swyx.REMEMBER_PASSWORD", true)
        set(remember) = setBoolean("com.ixlalio.umca.swyx.REMEMBER_PASSWORD", remember)

    /**
     * Returns the timestamp saved by setClearPasswordTimestamp. It returns null if the key is
     * absent or the text does not parse with mDateFormat.
     */
    override val clearPassword: Date?
        get() = text2date(getString("com.ixlalio.umca.swyx.PREF_CLEAR_PASS", null))

    /**
     * A null timestamp deletes the key instead of storing text, so clearPassword then reads null.
     */
    override fun setClearPasswordTimestamp(timestamp: Date?) {
        if (timestamp == null) {
            removeKey("com.ixlalio.umca.swyx.PREF_CLEAR_PASS")
        } else {
            setString("com.ixlalio.umca.swyx.PREF_CLEAR_PASS", date2text(timestamp))
        }
    }

    override var hideCallerIdMode: HideNumberMode
        get() {
            // The migration must run before getString, because older installs stored this key as a
            // Boolean and reading it as a String would fail.
            migrateFromBoolToString()
            // The default is the NEVER name. Enum valueOf throws IllegalArgumentException for any
            // stored text that is not a HideNumberMode name.
            return HideNumberMode.valueOf(getString("com.ixlalio.umca.swyx.HIE_CALLER_ID", "NEVER").toString())
        }
        set(hideCallerIdMode) {
            setString("com.ixlalio.umca.swyx.HIE_CALLER_ID", hideCallerIdMode.name)
        }

    /**
     * Converts a hide caller id value stored as boolean into the enum name.
     */
    private fun migrateFromBoolToString() {
        var storedPrefs = sharedPreferences.all
        val keyName = "com.ixlalio.umca.swyx.HIE_CALLER_ID"
        // Looks at the raw stored type through getAll. An already migrated String value skips the
        // whole block, so the migration runs at most once per stored Boolean.
        if (storedPrefs[keyName] is Boolean) {
            val oldValue = getBoolean(keyName,false);
            // The Boolean entry is removed first, on a fresh editor, so the putString from the
            // setter below replaces it with a String under the same key.
            sharedPreferences.edit().remove(keyName).apply();
            // For example, a stored true becomes "ALWAYS" and a stored false becomes "NEVER".
            if(oldValue) {
                hideCallerIdMode = HideNumberMode.ALWAYS;
            }
            else {
                hideCallerIdMode = HideNumberMode.NEVER;
            }
        }
    }
    override var outgoingNumber: String?
        get() = getString("com.ixlalio.umca.swyx.OUTGOING_NUMBER", null)
        set(outgoingNumber) = setString("com.ixlalio.umca.swyx.OUTGOING_NUMBER", outgoingNumber)

    override var askOnEmptyPassword: Boolean
        get() = getBoolean("com.ixlalio.umca.swyx.ASK_ON_EMPTY_PASSWORD", false)
        set(ask) = setBoolean("com.ixlalio.umca.swyx.ASK_ON_EMPTY_PASSWORD", ask)

    override var registrar: String?
        get() = getString("com.ixlalio.umca.swyx.REGISTRAR", null)
        set(registrar) = setString("com.ixlalio.umca.swyx.REGISTRAR", registrar)

    override var tenant: String?
        get() = getString("com.ixlalio.umca.swyx.TENANT", null)
        set(tenant) = setString("com.ixlalio.umca.swyx.TENANT", tenant)

    override var dialMode: SwyxDialMode
        get() {
            val storedValue = getInt("com.ixlalio.umca.swyx.PREF_DIALMODE", SwyxDialMode.UNKNOWN.mode)
            return SwyxDialMode.fromInt(storedValue)
        }
        set(mode) = setInt("com.ixlalio.umca.swyx.PREF_DIALMODE", mode.mode)

    /**
     * The default here is an empty string rather than null, as it is for oemId and
     * getDialPadPhoneNumber.
     */
    override var globalRingtoneId: String?
        get() = getString("com.ixlalio.umca.swyx.GLOBAL_RINGTONE", "")
        set(ringtoneID) = setString("com.ixlalio.umca.swyx.GLOBAL_RINGTONE", ringtoneID)

    override var restContactPresenceTimestamp: Long
        get() = getLong("com.ixlalio.umca.swyx.PREF_REST_PRESENCE_TIMESTAMP", 0)
        set(timestamp) = setLong("com.ixlalio.umca.swyx.PREF_REST_PRESENCE_TIMESTAMP", timestamp)

    override var restPhonebookTimestamp: Long
        get() = getLong("com.ixlalio.umca.swyx.PREFS_PHONEBOOK_TIMESTAMP", 0)
        set(timestamp) = setLong("com.ixlalio.umca.swyx.PREFS_PHONEBOOK_TIMESTAMP", timestamp)

    override var oemId: String?
        get() = getString("com.ixlalio.umca.swyx.OEM_ID", "")
        set(oemId) = setString("com.ixlalio.umca.swyx.OEM_ID", oemId)

    override val onlineHelpUri: String?
        get() = getString("com.ixlalio.umca.swyx.ONLINE_HELP_URI", null)

    override var forwardNoReply: Boolean
        get() = getBoolean("com.ixlalio.umca.swyx.FWD_NO_REPLY", false)
        set(noReply) = setBoolean("com.ixlalio.umca.swyx.FWD_NO_REPLY", noReply)

    /**
     * Each forwarding target defaults to the literal "[voicemail]" until a value is stored, and so
     * does each target for busy and for all calls.
     */
    override var forwardNoReplyForwardTo: String?
        get() = getString("com.ixlalio.umca.swyx.FWD_NO_REPLY_FORWARD_TO", "[voicemail]")
        set(noReplyForwardTo) = setString("com.ixlalio.umca.swyx.FWD_NO_REPLY_FORWARD_TO", noReplyForwardTo)

    /**
     * The default delay is 10 seconds when no value is stored.
     */
    override var forwardNoReplyAfterSeconds: Long
        get() = getLong("com.ixlalio.umca.swyx.FWD_NO_REPLY_AFTER_SECONDS", 10)
        set(noReplyAfterSeconds) = setLong("com.ixlalio.umca.swyx.FWD_NO_REPLY_AFTER_SECONDS", noReplyAfterSeconds)

    /**
     * Each forwarding SyncInfo is stored as its int code. When nothing is stored it reads back as
     * SyncInfo.UNKNOWN.
     */
    override var forwardNoReplyForwardToSyncInfo: SyncInfo
        get() {
            val storedValue = getInt("com.ixlalio.umca.swyx.PREF_FWD_NO_REPLY_FORWARD_TO_SYNCINFO", SyncInfo.UNKNOWN.syncInfo)
            return SyncInfo.fromInt(storedValue)
        }
        set(syncInfo) {
            setInt("com.ixlalio.umca.swyx.PREF_FWD_NO_REPLY_FORWARD_TO_SYNCINFO", syncInfo.syncInfo)
        }

    override var forwardBusy: Boolean
        get() = getBoolean("com.ixlalio.umca.swyx.FWD_BUSY", false)
        set(busy) = setBoolean("com.ixlalio.umca.swyx.FWD_BUSY", busy)

    override var forwardBusyForwardTo: String?
        get() = getString("com.ixlalio.umca.swyx.FWD_BUSY_FORWARD_TO", "[voicemail]")
        set(busyForwardTo) = setString("com.ixlalio.umca.swyx.FWD_BUSY_FORWARD_TO", busyForwardTo)

    override var forwardBusyForwardToSyncInfo: SyncInfo
        get() {
            val storedValue = getInt("com.ixlalio.umca.swyx.FWD_BUSY_FORWARD_TO_SYNCINFO", SyncInfo.UNKNOWN.syncInfo)
            return SyncInfo.fromInt(storedValue)
        }
        set(syncInfo) {
            setInt("com.ixlalio.umca.swyx.FWD_BUSY_FORWARD_TO_SYNCINFO", syncInfo.syncInfo)
        }

    override var forwardAllCalls: Boolean
        get() = getBoolean("com.ixlalio.umca.swyx.FWD_ALL_CALLS", false)
        set(allCalls) = setBoolean("com.ixlalio.umca.swyx.FWD_ALL_CALLS", allCalls)

    override var forwardAllCallsForwardTo: String?
        get() = getString("com.ixlalio.umca.swyx.FWD_ALL_CALLS_FORWARD_TO", "[voicemail]")
        set(allCallsForwardTo) = setString("com.ixlalio.umca.swyx.FWD_ALL_CALLS_FORWARD_TO", allCallsForwardTo)

    override var forwardAllCallsForwardToSyncInfo: SyncInfo
        get() {
            val storedValue = getInt("ccom.ixlalio.umca.swyx.PREF_FWD_ALL_CALLS_FORWARD_TO_SYNCINFO", SyncInfo.UNKNOWN.syncInfo)
            return SyncInfo.fromInt(storedValue)
        }
        set(syncInfo) {
            setInt("ccom.ixlalio.umca.swyx.PREF_FWD_ALL_CALLS_FORWARD_TO_SYNCINFO", syncInfo.syncInfo)
        }

    /**
     * Clears every key in this file, including the UUID, so the next uUID read generates a fresh
     * identifier.
     */
    override fun clear() {
        editor.clear()
        editor.apply()
    }

    /**
     * All removals are batched on the shared editor and committed by the single apply at the end.
     * Credentials, servers and the UUID are not in this list and survive reauthentication.
     */
    override fun removeRuntimeConfigsAfterReauth() {
        editor.remove("com.ixlalio.umca.swyx.LAST_FULLSYNC_SWYX")
        editor.remove("com.ixlalio.umca.swyx.LAST_FULLSYNC_STEP_SWYX")
        editor.remove("com.ixlalio.umca.swyx.PREF_TERM_CONDITIONS_ACCEPTED_VERSIONCODE")
        editor.remove("com.ixlalio.umca.swyx.PREF_TERM_CONDITIONS_ACCEPTED_VERSIONNAME")
        editor.remove("com.ixlalio.umca.swyx.PREF_REST_PRESENCE_TIMESTAMP")
        editor.remove("com.ixlalio.umca.swyx.PREFS_PHONEBOOK_TIMESTAMP")
        editor.remove("com.ixlalio.umca.swyx.PREF_LOCAL_CONTACTS_ENABLED")
        editor.remove("com.ixlalio.umca.swyx.FAVORITE_TOGGLE_MODE")
        editor.remove("com.ixlalio.umca.swyx.LAST_FULLSYNC_SWYX")
        editor.remove("com.ixlalio.umca.swyx.LAST_FULLSYNC_STEP_SWYX")
        editor.remove("com.ixlalio.umca.swyx.PREF_REST_PRESENCE_TIMESTAMP")
        editor.remove("com.ixlalio.umca.swyx.PREF_LOCAL_CONTACT_TIMESTAMP")
        editor.remove("com.ixlalio.umca.swyx.FWD_NO_REPLY")
        editor.remove("com.ixlalio.umca.swyx.FWD_NO_REPLY_FORWARD_TO")
        editor.remove("com.ixlalio.umca.swyx.PREF_FWD_NO_REPLY_FORWARD_TO_SYNCINFO")
        editor.remove("com.ixlalio.umca.swyx.FWD_NO_REPLY_AFTER_SECONDS")
        editor.remove("com.ixlalio.umca.swyx.FWD_BUSY")
        editor.remove("com.ixlalio.umca.swyx.FWD_BUSY_FORWARD_TO")
        editor.remove("com.ixlalio.umca.swyx.FWD_BUSY_FORWARD_TO_SYNCINFO")
        editor.remove("com.ixlalio.umca.swyx.FWD_ALL_CALLS")
        editor.remove("com.ixlalio.umca.swyx.FWD_ALL_CALLS_FORWARD_TO")
        editor.remove("ccom.ixlalio.umca.swyx.PREF_FWD_ALL_CALLS_FORWARD_TO_SYNCINFO")
        editor.remove("com.ixlalio.umca.swyx.PREFS_PHONEBOOK_TIMESTAMP")
        editor.remove("com.ixlalio.umca.swyx.PREF_CALL_RUNNING_FROM_ACTIVE_APP")
        editor.remove("com.ixlalio.umca.swyx.PREF_CONTACTS_LISTPOS")
        editor.apply()
    }

    override var contactSortFieldMode: ContactSortFieldMode?
        get() {
            // Hardcoded; the stored mode is not read
            return ContactSortFieldMode.LASTNAME_FIRSTNAME
        }
        set(mode) {
            // A null mode deletes the stored key. Any other mode is stored as its int.
            if (mode == null) {
                removeKey("com.ixlalio.umca.swyx.PREF_CONTACT_SORT_FIELD_MODE")
            } else {
                setInt("com.ixlalio.umca.swyx.PREF_CONTACT_SORT_FIELD_MODE", mode.mode)
            }
        }
    override var contactPrintOrderMode: ContactPrintOrderMode?
        get() {
            // Hardcoded; the stored mode is not read
            return ContactPrintOrderMode.FIRSTNAME_LASTNAME
        }
        set(mode) {
            if (mode == null) {
                removeKey("com.ixlalio.umca.swyx.PREF_CONTACT_PRINT_ORDER_MODE")
            } else {
                setInt("com.ixlalio.umca.swyx.PREF_CONTACT_PRINT_ORDER_MODE", mode.mode)
            }
        }
    override var contactSwapCorrectForeLastNameOrder: Boolean
        get() = getBoolean("com.ixlalio.umca.swyx.PREF_CONTACT_SWAP_CORRECT_FORE_LAST_NAME_ORDER", false)
        set(mode) = setBoolean("com.ixlalio.umca.swyx.PREF_CONTACT_SWAP_CORRECT_FORE_LAST_NAME_ORDER", mode)
    override var phoneLockStateBeforeCall: Boolean
        get() = getBoolean("com.ixlalio.umca.swyx.PREF_GET_PHONE_LOCK_STATE_BEFORE_CALL", false)
        set(enabled) = setBoolean("com.ixlalio.umca.swyx.PREF_GET_PHONE_LOCK_STATE_BEFORE_CALL", enabled)

    /**
     * Reads -1 when no sync has been recorded, which includes after
     * unsetLocalContactsLastSyncTimestamp or removeRuntimeConfigsAfterReauth.
     */
    override var localContactsLastSyncTimestamp: Long
        get() = getLong("com.ixlalio.umca.swyx.PREF_LOCAL_CONTACT_TIMESTAMP", -1)
        set(timestamp) {
            setLong("com.ixlalio.umca.swyx.PREF_LOCAL_CONTACT_TIMESTAMP", timestamp)
        }

    override fun unsetLocalContactsLastSyncTimestamp() {
        removeKey("com.ixlalio.umca.swyx.PREF_LOCAL_CONTACT_TIMESTAMP")
    }

    /**
     * True only if the stored flag is set and READ_CONTACTS is granted at the moment of reading. A
     * revoked permission makes this false even though the stored flag stays true.
     */
    override var isLocalContactsEnabled: Boolean
        get() = (getBoolean("com.ixlalio.umca.swyx.PREF_LOCAL_CONTACTS_ENABLED", false)
                && (context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED))
        set(enabled) = setBoolean("com.ixlalio.umca.swyx.PREF_LOCAL_CONTACTS_ENABLED", enabled)

    /**
     * Tells whether the key was never written apart from its value, which the
     * isLocalContactsEnabled getter cannot show because it defaults to false.
     */
    override val isSetLocalContactsEnabled: Boolean
        get() = isSet("com.ixlalio.umca.swyx.PREF_LOCAL_CONTACTS_ENABLED")

    override var isFirstLogin: Boolean
        get() = getBoolean("com.ixlalio.umca.swyx.PREF_IS_FIRST_LOGIN", true)
        set(isFirstLogin) = setBoolean("com.ixlalio.umca.swyx.PREF_IS_FIRST_LOGIN", isFirstLogin)

    override var isSignedIn: Boolean
        get() = getBoolean("com.ixlalio.umca.swyx.PREF_IS_SIGN_IN_CLICKED", false)
        set(isFirstLogin) = setBoolean("com.ixlalio.umca.swyx.PREF_IS_SIGN_IN_CLICKED", isFirstLogin)

    override val doNotDisturbEnabled: Boolean
        get() = getBoolean("com.ixlalio.umca.swyx.PREF_DO_NOT_DISTURB_WIDGET_ENABLED", false)

    /**
     * These sync flags are only written here; no getter for them appears in this class.
     */
    override fun setIsContactSyncInProgress(isContactSyncInProgress: Boolean) {
        setBoolean(PREF_IS_CONTATC_SYNC_IN_PROGRESS, isContactSyncInProgress)
    }

    override fun setIsFavoriteSyncInProgress(isFavoriteSyncInProgress: Boolean) {
        setBoolean(PREF_IS_FAV_SYNC_IN_PROGRESS, isFavoriteSyncInProgress)
    }


    override fun getDialPadPhoneNumber(): String? {
        return getString(PREF_DIALPAD_STRING, "")
    }

    override fun setDialPadPhoneNumber(number: String?) {
        setString(PREF_DIALPAD_STRING, number)
    }

    /**
     * True until favoriteNumbersForDbMigration has been read once, because that read deletes the
     * key.
     */
    override fun hasFavoritesWaitingForMigration(): Boolean {
        return sharedPreferences.contains("com.ixlalio.umca.swyx.LOCAL_FAVORITES_KEY")
    }

    /**
     * Read-once value: the finally block deletes the stored JSON whether parsing succeeds or
     * fails, so a second read returns null.
     */
    override val favoriteNumbersForDbMigration: List<ContactNumber>?
        get() {
            val json = sharedPreferences.getString("com.ixlalio.umca.swyx.LOCAL_FAVORITES_KEY", null)
            if (json != null) {
                val mapper = ObjectMapper()
                // On an IOException the catch only logs, and after the finally the getter falls
                // through to return null.
                try {
                    return mapper.readValue(
                        json,
                        FavoriteNumbersReadType()
                    )
                } catch (e: IOException) {
                    Log.e(TAG, "Error getFavoriteNumbersForDbMigration(): $e $e")

                } finally {
                    // The finally block runs even after a successful return, so the key is removed
                    // on every path that found JSON.
                    Log.e(TAG, "Removed previous favorites to shared prefs")
                    sharedPreferences.edit().remove("com.ixlalio.umca.swyx.LOCAL_FAVORITES_KEY").apply()
                }
            }
            return null
        }

    /**
     * Writes the list as JSON under the key read back by favoriteNumbersForDbMigration. A
     * serialization failure only logs and leaves any earlier stored value unchanged.
     */
    override fun setFavoriteNumbersForDbMigration(contactNumbers: List<ContactNumber>?) {
        val mapper = ObjectMapper()

        try {
            val numberListJSON = mapper.writeValueAsString(contactNumbers)
            editor.putString("com.ixlalio.umca.swyx.LOCAL_FAVORITES_KEY", numberListJSON)
            editor.apply()

            Log.d(TAG, "Saved previous favorites to a file")
        } catch (e: JsonProcessingException) {
            Log.d(TAG, "Error setFavoriteNumbersForDbMigration():" + e + " " + e)
        }
    }

    /**
     * This flag is kept only in the isCallTestRunning field, never in SharedPreferences, so it
     * resets to false for each new instance.
     */
    override fun setCallIncomingTestRunning(isTestRunning: Boolean) {
        isCallTestRunning = isTestRunning
    }

    override fun isCallIncomingTestRunning(): Boolean {
        return isCallTestRunning
    }

    override fun setOperations(operations: List<Operation>?) {
        val mapper = ObjectMapper()
        // Default typing writes type information into the JSON. getOperations enables it too, so
        // the reader expects the same format the writer produced.
        mapper.enableDefaultTyping()
        try {
            // writerFor with the List<Operation> token keeps the element type, which erasure would
            // otherwise lose, during serialization.
            val json = mapper.writerFor(SetOperationsType())
                .writeValueAsString(operations)
            setString(KEY_OPERATIONS, json)
        } catch (e: JsonProcessingException) {
            Log.d(TAG, "Failed to serialize operations! Error: $e")
        }
    }

    /**
     * Returns a list that is never null. It is empty when nothing is stored or when deserializing
     * throws an IOException.
     */
    override fun getOperations(): List<Operation> {
        val result: List<Operation> = ArrayList()
        val mapper = ObjectMapper()
        mapper.enableDefaultTyping()
        val json = getString(KEY_OPERATIONS, "")
        if ("" != json) {
            try {
                return mapper.readValue(
                    json,
                    OperationsReadType()
                )!!
            } catch (e: IOException) {
                Log.d(TAG, "Failed to deserialize operations! Error: $e")
            }
        }
        return result
    }

    override fun setIMEmail(imEmail: String?) {
        setString("com.ixlalio.umca.swyx.PREF_IM_EMAIL", imEmail)
    }

    override fun getIMEmail(): String? {
        return getString("com.ixlalio.umca.swyx.PREF_IM_EMAIL", "")
    }

    override fun getIMPassword(): String? {
        return getString("com.ixlalio.umca.swyx.PREF_IM_PASSWORD", "")
    }

    override fun setIMPassword(password: String?) {
        setString("com.ixlalio.umca.swyx.PREF_IM_PASSWORD", password)
    }

    override fun setChatEnabled(enabled: Boolean) {
        setBoolean("com.ixlalio.umca.swyx.PREF_CHAT_ENABLED", enabled)
    }

    override val isChatEnabled: Boolean
        get() = getBoolean("com.ixlalio.umca.swyx.PREF_CHAT_ENABLED", false)

    /**
     * Builds a new mutable list on every call from the stored JSON array. An absent value or
     * unreadable JSON gives an empty list.
     */
    override fun getMutedConversations(): MutableList<String?> {
        var result: MutableList<String?> = ArrayList()
        val mapper = ObjectMapper()


        val json = getString("com.ixlalio.umca.swyx.PREF_IM_MUTED_CONVERSATIONS", "")
        if ("" != json) {
            try {
                val storedIds = mapper.readValue(json, MutedConversationsReadType())
                result = storedIds.toMutableList()

            } catch (e: IOException) {
                Log.e(TAG, "Failed to deserialize operations! Error: $e")
            }
        }
        return result
    }

    /**
     * Read-modify-write of the whole stored list: the ids are loaded, the id is appended only if
     * missing, and the full list is written back.
     */
    override fun addMutedConversation(chatId: String?) {
        var mutedConversations = getMutedConversations()

        // The contains check keeps ids unique, so adding an id already muted rewrites the same
        // list unchanged.
        if (!mutedConversations.contains(chatId)) {
            mutedConversations.add(chatId)
        }

        val mapper = ObjectMapper()

        try {
            val json =
                mapper
                   .writerFor (AddMutedConversationType())
                    .writeValueAsString(mutedConversations)
            setString("com.ixlalio.umca.swyx.PREF_IM_MUTED_CONVERSATIONS", json)
        } catch (e: JsonProcessingException) {
            Log.d(TAG, "Failed to serialize operations! Error: $e")
        }
    }

    /**
     * Same read-modify-write as addMutedConversation. remove drops the first matching id, and an
     * id not in the list leaves it as it was.
     */
    override fun removeMutedConversation(chatId: String?) {
        var mutedConversations = getMutedConversations()
        mutedConversations.remove(chatId)

        val mapper = ObjectMapper()

        try {
            val json =
                mapper
                    .writerFor (RemoveMutedConversationType())
                    .writeValueAsString(mutedConversations)
            setString("com.ixlalio.umca.swyx.PREF_IM_MUTED_CONVERSATIONS", json)
        } catch (e: JsonProcessingException) {
            Log.d(TAG, "Failed to serialize operations! Error: $e")
        }
    }

    /**
     * Drafts live in one JSON object that maps a chat id to its text. The method returns "" when
     * nothing is stored, when the chat has no entry or when parsing fails.
     */
    override fun getDraftMessageForConversation(chatId: String?): String? {
        val mapper = ObjectMapper()

        val draftsJson = getString("com.ixlalio.umca.swyx.PREF_IM_DRAFT_MESSAGES", "")
        if (!TextUtils.isEmpty(draftsJson)) {
            try {
                val map = mapper.readValue(
                    draftsJson,
                    DraftMessagesReadType()
                )
                // A chat id present in the map returns its stored text, which can differ from the
                // "" fallback below.
                if (map.containsKey(chatId)) {
                    return map[chatId]
                }
            } catch (e: JsonProcessingException) {
                Log.e(TAG, "Error parsing draft message map", e)
            }
        }
        return ""
    }

    /**
     * The message must be non-null because of the !! below. An empty message stores nothing new
     * and leaves any existing draft for the chat in place, though the map is still rewritten.
     */
    override fun putDraftMessageForConversation(chatId: String, message: String?) {
        var map = HashMap<String, String>()
        val mapper = ObjectMapper()
        val mapSer = getString("com.ixlalio.umca.swyx.PREF_IM_DRAFT_MESSAGES", "")

        try {
            // With no stored drafts, the map starts as the empty HashMap created above. Otherwise
            // the existing entries are loaded so that other chats' drafts are kept.
            if (mapSer!!.length > 0) {
                 map = mapper.readValue(
                    mapSer,
                     PutDraftMessageReadType()
                )
            }
            // For example, the stored map {"a":"x"} with put("b","hi") becomes {"a":"x","b":"hi"},
            // but with put("b","") it stays {"a":"x"}.
            if (message!!.length > 0) {
                map.put(chatId, message)
            }
            // The map is stored pretty-printed, and the readers parse it the same either way.
            setString(
                "com.ixlalio.umca.swyx.PREF_IM_DRAFT_MESSAGES",
                mapper.writerWithDefaultPrettyPrinter().writeValueAsString(map)
            )
        } catch (e: JsonProcessingException) {
            Log.e(TAG, "Error parsing draft message map", e)
        }
    }

    /**
     * Removes the chat's draft only when the passed message is empty. A non-empty message leaves
     * the stored map untouched, and so does an empty store, which returns at once.
     */
    override fun removeDraftMessageForConversation(chatId: String?, message: String?) {
        val mapper = ObjectMapper()
        val mapSer = getString("com.ixlalio.umca.swyx.PREF_IM_DRAFT_MESSAGES", "")


        try {
            if (mapSer!!.length == 0) {
                return
            }
            // For example, remove("a","") on {"a":"x"} stores {}, while remove("a","x") changes
            // nothing.
            if (message!!.length == 0) {
                val map = mapper.readValue(
                    mapSer,
                    RemoveDraftMessageReadType()
                )
                map.remove(chatId)
                setString(
                    "com.ixlalio.umca.swyx.PREF_IM_DRAFT_MESSAGES",
                    mapper.writerWithDefaultPrettyPrinter().writeValueAsString(map)
                )
            }
        } catch (e: JsonProcessingException) {
            Log.d(TAG, "Error parsing draft message map", e)
        }
    }


    private fun isSet(key: String): Boolean {
        return sharedPreferences.contains(key)
    }

    private fun getBoolean(key: String, defValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defValue)
    }

    /**
     * Every setter helper puts its value on the one shared editor and calls apply, so each write
     * reaches the in-memory preferences at once and is saved to disk asynchronously.
     */
    private fun setBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value)
        editor.apply()
    }

    private fun getString(key: String?, defValue: String?): String? {
        return sharedPreferences.getString(key, defValue)
    }

    private fun setString(key: String, value: String?) {
        editor.putString(key, value)
        editor.apply()
    }

    private fun getInt(key: String, defValue: Int): Int {
        return sharedPreferences.getInt(key, defValue)
    }

    private fun setInt(key: String, value: Int) {
        editor.putInt(key, value)
        editor.apply()
    }

    private fun getLong(key: String, defValue: Long): Long {
        return sharedPreferences.getLong(key, defValue)
    }

    private fun setLong(key: String, value: Long) {
        editor.putLong(key, value)
        editor.apply()
    }

    /**
     * Synchronized because the single SimpleDateFormat instance is shared and keeps internal state
     * while parsing. A null or unparseable text yields null.
     */
    @Synchronized
    private fun text2date(dateText: String?): Date? {
        var date: Date? = null
        try {
            if (dateText != null) {
                date = mDateFormat.parse(dateText)
            }
        } catch (e: ParseException) {
            // ignored
        }
        return date
    }

    /**
     * Synchronized for the same shared formatter. Formatting a null date gives null, and passing
     * that to setString removes the key.
     */
    @Synchronized
    private fun date2text(date: Date?): String? {
        return if (date == null) null else mDateFormat.format(date)
    }

    /**
     * Like the setters, it goes through the shared editor and applies at once.
     */
    private fun removeKey(key: String) {
        editor.remove(key)
        editor.apply()
    }

    val TAG = PreferencesManagerImpl::class.simpleName
    /**
     * The preferences file is opened once in init and read directly by the getters.
     */
    private val sharedPreferences: SharedPreferences
    /**
     * One editor is reused for the life of the object, so edits left on it are committed by
     * whichever apply comes next.
     */
    private val editor: SharedPreferences.Editor
    /**
     * The pattern keeps milliseconds and uses the default locale. Both the read and write of the
     * stored timestamps go through it.
     */
    private val mDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    private val PREF_IS_FAV_SYNC_IN_PROGRESS = "fav_in_progress"
    private val PREF_IS_CONTATC_SYNC_IN_PROGRESS = "contact_sync_in_progress"
    private val PREF_DIALPAD_STRING = "dial_pad_string"
    /**
     * Held only in memory and backs setCallIncomingTestRunning and isCallIncomingTestRunning.
     */
    private var isCallTestRunning = false

    private val KEY_OPERATIONS = "operations"

    /**
     * This block runs after the field initializers above it, so sharedPreferences and editor are
     * unassigned until it runs. No member may use them during construction before this point.
     */
    init {
        sharedPreferences = context.getSharedPreferences("com.ixlalio.umca.swyx.ACCOUNT", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
    }
}
