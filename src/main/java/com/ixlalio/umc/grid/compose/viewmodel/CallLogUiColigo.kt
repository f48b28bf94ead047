/*
 * Wraps one call-history entry as a recent-list item. At construction it copies the entry's fields
 * and derives a display name, duration text, an avatar link and a resolved direction in which
 * unanswered incoming calls become "missed". Direction, answeredBy and callType can be overridden
 * later, and only overrideCallDirection also recomputes resolvedDirection, which getDirectionLabel
 * reads. The label, the callback number and the avatar lookup all start from
 * getCalleeOrCallerDependingOnDirection, so changing the direction changes which party they
 * describe. All label text comes from string resources through App.appContext.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import android.content.Context
import com.galvevik.vera.R
import com.galvevik.vera.grid.avatar.AvatarProvider
import com.galvevik.vera.grid.callhistory.CallLog
import com.galvevik.vera.grid.callhistory.CallLogHelper
import com.galvevik.vera.grid.helper.TimeConversionHelper
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider
import com.galvevik.vera.grid.roster.RosterUser
import com.galvevik.vera.grid.utils.PhonebookUtils
import com.ixlalio.umc.helper.DataResolver
import com.ixlalio.umc.utils.common.time.TimeUtils
import com.ixlalio.umca.App

/**
 * The item's sort time is the entry's startTime parsed to milliseconds, passed up together with
 * the call item kind.
 */
data class CallLogUiColigo(
    @JvmField val entity: CallLog,
) : RecentItemUiColigo(RECENT_ITEM_CALL, TimeConversionHelper.parseDateToMillis(entity.startTime)) {
    val uuid: String = entity.uuid
    /**
     * A null callee or caller becomes an empty string here, while callerNumber below keeps null;
     * contains relies on that null.
     */
    var callee: String = entity.callee ?: ""
    var caller: String = entity.caller ?: ""
    var callType: String = entity.callType
    val sessionId: String = entity.sessionId ?: ""
    val callerNumber: String? = entity.caller
    val remoteIdentity: String? = entity.remoteIdentity
    /**
     * An entry counts as voicemail only when voicemailId is neither null nor empty.
     */
    val isVoicemail: Boolean = !entity.voicemailId.isNullOrEmpty()

    val name: String = CallLogHelper.getInstance().resolveUserName(entity)
    var additionalName: String = entity.additionalName ?: ""

    val isAnswered: Boolean = entity.isAnswered
    val isMissedCall: Boolean = entity.isMissedCall
    var answeredBy: String? = entity.answeredUserNumber
    /**
     * forwardedTo starts empty, so the forwarded-to labels appear only after something assigns it.
     */
    var forwardedTo: String = ""

    val duration: String =  TimeUtils.getDuration(entity.duration.toInt())

    /**
     * Stays empty when the entry has no caller, no avatar provider is available or no avatar link resolves, so the provider
     * is never used while null.
     */
    val image: String = if (entity.caller != null && AvatarProvider.INSTANCE.getAvatar() != null) {
        AvatarProvider.INSTANCE.getAvatar().getAvatarDownloadLink(CallLogHelper.getInstance().resolveAvatarLink(entity)) ?: ""
    } else {
        ""
    }

    var direction: String? = entity.direction
    /**
     * This is computed once from the initial direction; assigning direction directly leaves it
     * stale, so overrideCallDirection recomputes it.
     */
    var resolvedDirection: String? = getResolvedCallDirection()
    val callLog: CallLog = entity

    /**
     * An entry with no caller number never matches, whatever its name; otherwise the name and
     * number are lowercased and tested for containing the text.
     */
    override fun contains(text: String): Boolean {
        if (callerNumber != null) return name.lowercase().contains(text) || callerNumber.lowercase().contains(text)
        return false
    }

    /**
     * Outgoing and missed calls use the callee, then pickedUpCaller, then "anonymous"; incoming,
     * null or any other direction uses the caller number. For example, direction "missed" with an
     * empty callee and null pickedUpCaller gives "anonymous".
     */
    fun getCalleeOrCallerDependingOnDirection():String {
        return when {
            direction == "outgoing" -> callee.ifEmpty { callLog.pickedUpCaller ?: "anonymous" }
            direction == "missed" -> callee.ifEmpty { callLog.pickedUpCaller ?: "anonymous" }
            else -> callerNumber ?: "anonymous"
        }
    }

    // An incoming call that was not answered, or was flagged as missed, counts as missed
    fun getResolvedCallDirection(): String? {
        // The test ignores case and null fails it, so a null or non-incoming direction passes
        // through unchanged. For example, "Incoming" that was answered but also flagged missed
        // resolves to "missed".
        val res = if (direction?.equals("incoming", true) == true) {
            if (isAnswered && !isMissedCall) {
                "incoming"
            } else {
                "missed"
            }
        } else {
            direction
        }

        return res
    }

    /**
     * The roster user's avatar field is turned into a download link, which is empty without an
     * avatar provider; otherwise the avatar of the first matching local contact is used as-is; the
     * result is empty when neither source matches.
     */
    fun getAvatarUrl(): String {
        var uri = ""
        val rosterUser = DataResolver.findRosterUser(getCalleeOrCallerDependingOnDirection())

        if (rosterUser != null) {
            val `val` = rosterUser.getFieldValue(RosterUser.AVATAR)
            uri = AvatarProvider.INSTANCE.getAvatar()
                ?.getAvatarDownloadLink(`val`) ?: ""
        } else {
            // This is a substring test, so a contact number of "+491234" matches the party "1234".
            val localUser = LocalContactsProvider.INSTANCE?.get()?.asPhonebookContacts?.firstOrNull {
                it?.phonebookNumber?.contains(getCalleeOrCallerDependingOnDirection()) == true
            }
            if (localUser != null) {
                val `val` = localUser.avatar
                uri = `val` ?: ""
            }
        }

        return uri
    }

    /**
     * Changing direction through this method keeps resolvedDirection consistent with it.
     */
    fun overrideCallDirection(newDirection: String) {
        direction = newDirection
        resolvedDirection = getResolvedCallDirection()
    }

    fun overrideAnsweredBy(newAnsweredBy: String?) {
        answeredBy = newAnsweredBy
    }

    fun overrideCallType(newCallType: String) {
        callType = newCallType
    }

    fun getCallbackNumber(context: Context): String? {
        return (
                PhonebookUtils.getE164Number(
                    getCalleeOrCallerDependingOnDirection(),
                    context,
                    true
                )
            )
    }

    fun getDirectionLabel(): String {
        val answeredBy = answeredBy
        // Both lookups run even for queue or group calls, which return before using them.
        val isContactResolved = DataResolver.isContactNameResolved(getCallbackNumber(App.appContext) ?: "")
        val countryName = DataResolver.resolveCountryName(getCallbackNumber(App.appContext) ?: "")

        // Queue and group calls ignore resolvedDirection and use the entity's own direction and
        // answered flags.
        if (entity.isQueueOrGroupCall) {
            return resolveQueueOrGroupCallDirectionLabel()
        }

        // For missed calls, an unresolved contact with a known country wins over forwarding. For
        // incoming calls, answeredBy comes first, then forwarding, then country. Any other value,
        // including null, gets the outgoing labels.
        return when (resolvedDirection) {
            "missed" -> {
                if (!isContactResolved && countryName.isNotEmpty()) {
                    App.appContext.getString(R.string.missed_call_from_country, countryName)
                } else if (forwardedTo.isNotEmpty()) {
                    App.appContext.getString(R.string.forwarded_to, forwardedTo)
                } else {
                    App.appContext.getString(R.string.missed_call_description)
                }
            }

            "incoming" -> {
                when {
                    !answeredBy.isNullOrEmpty() -> App.appContext.getString(
                        R.string.answered_by, answeredBy
                    )

                    forwardedTo.isNotEmpty() -> App.appContext.getString(
                        R.string.forwarded_to, forwardedTo
                    )

                    !isContactResolved && countryName.isNotEmpty() -> App.appContext.getString(
                        R.string.incoming_call_from_country,
                        countryName
                    )

                    else -> App.appContext.getString(R.string.incoming_call)
                }
            }

            else -> {
                if (!isContactResolved && countryName.isNotEmpty()) {
                    App.appContext.getString(R.string.outgoing_call_to_country, countryName)
                } else {
                    App.appContext.getString(R.string.outgoing_call)
                }
            }
        }
    }

    private fun resolveQueueOrGroupCallDirectionLabel(): String {
        val answeredBy = answeredBy
        return if (entity.isDirectionOutgoing) {
            // An empty answeredBy passes this null check, unlike the isNullOrEmpty check in
            // getDirectionLabel.
            if (answeredBy != null) {
                App.appContext.getString(
                    R.string.answered_by, DataResolver.getContactNameByNumber(
                        answeredBy
                    )
                )
            } else {
                App.appContext.getString(R.string.outgoing_call)
            }
        } else {
            if (answeredBy != null) {
                App.appContext.getString(
                    R.string.answered_by, DataResolver.getContactNameByNumber(
                        answeredBy
                    )
                )
            } else if (entity.isAnswered) {
                App.appContext.getString(R.string.answered_by_me)
            } else {
                App.appContext.getString(R.string.missed_call_description)
            }
        }
    }
}
