/*
 * Checks that incoming call signalling payloads carry the fields their handlers need before they
 * are acted on. Every check only tests for null and never inspects content. The incoming-call
 * check also requires the SDP and user info, because a new call cannot be set up without them. All
 * other event kinds need only the call id, which ties the event to a call already known.
 */
package com.galvevik.vera.grid.helper;

import androidx.annotation.NonNull;

import com.galvevik.vera.grid.model.AnswerCallPayload;
import com.galvevik.vera.grid.model.ByeCallPayload;
import com.galvevik.vera.grid.model.CancelCallPayload;
import com.galvevik.vera.grid.model.HoldCallPayload;
import com.galvevik.vera.grid.model.IncomingCallPayload;
import com.galvevik.vera.grid.model.MediaPayload;
import com.galvevik.vera.grid.model.RejectCallPayload;
import com.galvevik.vera.grid.model.RingingCallPayload;

/**
 * Helper class to check the data validity of incoming call payloads.
 */
public class CallPayloadChecker {

    /**
     * All three of SDP, call id and user info must be non-null. If any one is missing, the offer
     * is refused as a whole.
     */
    public static boolean canReceiveCallEvent(@NonNull IncomingCallPayload payload) {
        return payload.getSdp() != null && payload.getCallId() != null && payload.getUserInfo() != null;
    }

    /**
     * The check is for null only, so a call id that is present but blank still passes here and in
     * the checks below.
     */
    public static boolean canReceiveRingingEvent(@NonNull RingingCallPayload payload) {
        return payload.getCallId() != null;
    }

    public static boolean canReceiveCancelEvent(@NonNull CancelCallPayload payload) {
        return payload.getCallId() != null;
    }

    public static boolean canReceiveRejectEvent(@NonNull RejectCallPayload payload) {
        return payload.getCallId() != null;
    }

    public static boolean canReceiveAnswerEvent(@NonNull AnswerCallPayload payload) {
        return payload.getCallId() != null;
    }

    public static boolean canReceiveByeEvent(@NonNull ByeCallPayload payload) {
        return payload.getCallId() != null;
    }

    public static boolean canReceiveHoldEvent(@NonNull HoldCallPayload payload) {
        return payload.getCallId() != null;
    }

    public static boolean canReceiveMediaEvent(@NonNull MediaPayload payload) {
        return payload.getCallId() != null;
    }

}
