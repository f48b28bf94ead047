/*
 * Turns a colleague's presence, presence substatus and call activity strings into a BLF drawable
 * and a readable status line. Each function has a RosterUser overload that reads those fields,
 * including the "presence_sub_status" field, and passes them to a string-based overload that holds
 * the rules. Both rely on ordered when branches, so the first match wins and earlier states hide
 * later ones.
 */
package com.ixlalio.umc.helper

import android.content.Context
import com.galvevik.vera.R
import com.galvevik.vera.grid.roster.RosterUser

/**
 * Utilitaires centralisés pour représenter l'état de présence des collègues (BLF).
 */
object BlfPresenceHelper {

    // Presence substatus attendus.
    private const val PRESENCE_SUB_STATUS = "presence_sub_status"
    /**
     * Substatus values are compared exactly, case included; any other value falls through to the
     * presence-based fallback in getStatusMessage.
     */
    private const val SUBSTATUS_AVAILABLE = "available"
    private const val SUBSTATUS_OFFLINE = "offline"
    private const val SUBSTATUS_INACTIVE = "inactive"
    private const val SUBSTATUS_BE_RIGHT_BACK = "be-right-back"
    private const val SUBSTATUS_ONLY_IMPORTANT_INTERRUPTIONS = "only-important-interruptions"
    private const val SUBSTATUS_DO_NOT_DISTURB = "do-not-disturb"
    private const val SUBSTATUS_AWAY = "away"
    private const val SUBSTATUS_BUSY = "busy"
    private const val SUBSTATUS_OUT_OF_OFFICE = "out-of-office"
    private const val SUBSTATUS_IN_MEETING = "in-meeting"
    private const val SUBSTATUS_IN_TEAMS_MEETING = "in-teams-meeting"

    /** Icône BLF (ressource drawable) ou 0 si aucune réunion, appel ou sonnerie en cours. */
    fun getBlfIcon(user: RosterUser): Int =
        getBlfIcon(
            user.presenceActivity,
            user.callActivity,
            user.getFieldValue(PRESENCE_SUB_STATUS),
        )

    /**
     * Meeting wins over call, and call wins over ringing, so presenceActivity "in-meeting" with
     * callActivity "established" gives in_the_meeting. 0 means no icon.
     */
    fun getBlfIcon(
        presenceActivity: String?,
        callActivity: String?,
        presenceSubStatus: String? = null,
    ): Int =
        when {
            presenceActivity == "in-meeting" ||
                presenceSubStatus == SUBSTATUS_IN_TEAMS_MEETING ||
                presenceSubStatus == SUBSTATUS_IN_MEETING -> R.drawable.in_the_meeting
            callActivity == "three_way" ||
                callActivity == "established" ||
                callActivity == "meeting" -> R.drawable.in_a_call
            // The ringing states are checked only after the active-call states.
            callActivity == "delivered" ||
                callActivity == "originated" -> R.drawable.ringing
            else -> 0
        }

    /** Message de statut lisible affiché sous le nom de l'utilisateur. */
    fun getStatusMessage(ctx: Context, user: RosterUser): String =
        getStatusMessage(
            ctx,
            user.presence,
            user.presenceActivity,
            user.getFieldValue(PRESENCE_SUB_STATUS),
            user.callActivity,
        )

    /**
     * An offline presence or substatus is checked first and gives an empty string even while a
     * call is active. The meeting text here depends only on presenceActivity. With callActivity
     * "established" and substatus "in-meeting", this returns the call message while getBlfIcon
     * returns the meeting icon.
     */
    fun getStatusMessage(
        ctx: Context,
        presence: String?,
        presenceActivity: String?,
        presenceSubStatus: String?,
        callActivity: String?,
    ): String =
        when {
            presence == SUBSTATUS_OFFLINE || presenceSubStatus == SUBSTATUS_OFFLINE -> ""
            presenceActivity == "in-meeting" ->
                ctx.getString(R.string.status_message_meeting)
            callActivity == "three_way" ||
                callActivity == "established" ||
                callActivity == "meeting" ->
                ctx.getString(R.string.status_message_call)
            callActivity == "delivered" ||
                callActivity == "originated" ->
                ctx.getString(R.string.status_message_ringing)
            else ->
                when (presenceSubStatus) {
                    SUBSTATUS_DO_NOT_DISTURB ->
                        ctx.getString(R.string.do_not_disturb)
                    SUBSTATUS_OUT_OF_OFFICE ->
                        ctx.getString(R.string.out_of_office)
                    SUBSTATUS_BE_RIGHT_BACK ->
                        ctx.getString(R.string.be_right_back)
                    SUBSTATUS_IN_MEETING ->
                        ctx.getString(R.string.in_calendar_meeting)
                    SUBSTATUS_IN_TEAMS_MEETING ->
                        ctx.getString(R.string.in_teams_meeting)
                    SUBSTATUS_BUSY ->
                        ctx.getString(R.string.coligo_presence_busy)
                    SUBSTATUS_ONLY_IMPORTANT_INTERRUPTIONS ->
                        ctx.getString(R.string.only_important_interruptions)
                    SUBSTATUS_INACTIVE ->
                        ctx.getString(R.string.inactive)
                    // An available substatus shows nothing. Any unlisted substatus, null included,
                    // falls back to the raw presence, so presence "away" with a null substatus
                    // shows coligo_presence_appear_away.
                    SUBSTATUS_AVAILABLE -> ""
                    SUBSTATUS_AWAY ->
                        ctx.getString(R.string.coligo_presence_appear_away)
                    else ->
                        when (presence) {
                            "busy" -> ctx.getString(R.string.coligo_presence_busy)
                            "away" -> ctx.getString(R.string.coligo_presence_appear_away)
                            else -> ""
                        }
                }
        }
}
