/*
 * Builds Navigation `NavDirections` for three actions that leave the contact details screen. Each
 * factory in the companion object either wraps its strings in a private data class or, when there
 * are no arguments, returns `ActionOnlyNavDirections`. Each data class supplies an `actionId` for
 * its action and an `arguments` getter that copies its fields into a `Bundle` under string keys.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galvevik.vera.R

/**
 * The private constructor means this class is never instantiated; only the companion factories are
 * used.
 */
class ColigoContactDetailsFragmentDirections private constructor() {
    private data class ActionFragmentContactDetailsToFragmentTranscription(
        val recentId: String
    ) : NavDirections {
        override val actionId: Int = R.id.action_fragment_contact_details_to_fragment_transcription

        /**
         * A new `Bundle` is built on every read, so changing a returned `Bundle` does not change
         * this object.
         */
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("recentId", this.recentId)
                return result
            }
    }

    /**
     * The last three fields default to empty strings, so callers may leave them out, yet they are
     * still written to the `Bundle` as "" rather than omitted.
     */
    private data class ActionFragmentContactDetailsToFragmentCallDetails(
        val from: String,
        val fromNumber: String,
        val to: String,
        val toNumber: String,
        val connectedParty: String,
        val date: String,
        val startTime: String,
        val endTime: String,
        val direction: String,
        val state: String,
        val forwardedTo: String = "",
        val queueOrGroup: String = "",
        val duration: String = ""
    ) : NavDirections {
        override val actionId: Int = R.id.action_fragment_contact_details_to_fragment_call_details

        /**
         * Every key is written on each read, so the `Bundle` always holds thirteen string entries.
         */
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("from", this.from)
                result.putString("fromNumber", this.fromNumber)
                result.putString("to", this.to)
                result.putString("toNumber", this.toNumber)
                result.putString("connectedParty", this.connectedParty)
                result.putString("date", this.date)
                result.putString("startTime", this.startTime)
                result.putString("endTime", this.endTime)
                result.putString("direction", this.direction)
                result.putString("state", this.state)
                result.putString("forwardedTo", this.forwardedTo)
                result.putString("queueOrGroup", this.queueOrGroup)
                result.putString("duration", this.duration)
                return result
            }
    }

    companion object {
        /**
         * Being a data class, two directions built with the same `recentId` compare equal.
         */
        fun actionFragmentContactDetailsToFragmentTranscription(recentId: String):
                NavDirections = ActionFragmentContactDetailsToFragmentTranscription(recentId)

        fun actionFragmentContactDetailsToFragmentReachCallerId(): NavDirections =
            ActionOnlyNavDirections(R.id.action_fragment_contact_details_to_fragment_reach_caller_id)

        /**
         * All parameters are strings and are passed to the constructor in this exact order, so
         * swapping two of them still compiles but sends values under the wrong keys.
         */
        fun actionFragmentContactDetailsToFragmentCallDetails(
            from: String,
            fromNumber: String,
            to: String,
            toNumber: String,
            connectedParty: String,
            date: String,
            startTime: String,
            endTime: String,
            direction: String,
            state: String,
            forwardedTo: String = "",
            queueOrGroup: String = "",
            duration: String = ""
        ):
                NavDirections = ActionFragmentContactDetailsToFragmentCallDetails(from, fromNumber,
            to, toNumber, connectedParty, date, startTime, endTime, direction, state, forwardedTo,
            queueOrGroup, duration)
    }
}
