/*
 * Builds typed navigation requests for leaving the contact details screen, either to the dialpad
 * or to a call details screen. Each companion factory wraps its arguments in a private data class
 * whose fixed action id and freshly built Bundle are read by whatever performs the navigation,
 * typically NavController.navigate.
 */
package com.ixlalio.umc.swyx.fragment

import android.os.Bundle
import androidx.navigation.NavDirections
import com.galvevik.vera.R

/**
 * The private constructor allows no instances, so callers can only use the companion factories.
 */
class SwyxContactDetailsFragmentDirections private constructor() {
    companion object {

        /**
         * A null number is still stored under the "number" key, as a null value rather than a
         * missing entry.
         */
        fun actionFragmentContactDetailsToFragmentDialpad(number: String?): NavDirections =
            ActionFragmentContactDetailsToFragmentDialpad(number)

        /**
         * The last three parameters default to "", so callers that omit them still send those
         * keys, with empty strings.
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
        ): NavDirections = ActionFragmentContactDetailsToFragmentCallDetails(
            from,
            fromNumber,
            to,
            toNumber,
            connectedParty,
            date,
            startTime,
            endTime,
            direction,
            state,
            forwardedTo,
            queueOrGroup,
            duration
        )
    }

    /**
     * Being a data class, two requests with the same number compare as equal.
     */
    private data class ActionFragmentContactDetailsToFragmentDialpad(
        val number: String?
    ) : NavDirections {
        override val actionId = R.id.action_fragment_contact_details_to_fragment_dialpad
        /**
         * The getter builds a new Bundle on every read, so changing one returned Bundle never
         * affects a later read.
         */
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("number", this.number)
                return result
            }
    }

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
        override val actionId = R.id.action_fragment_contact_details_to_fragment_call_details
        /**
         * All thirteen values are written on every read, including the empty-string defaults.
         */
        override val arguments: Bundle
            get() {
                val result = Bundle()
                // The receiving side looks values up by these key strings, so renaming a key here
                // without changing it there breaks that lookup.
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
}
