/*
 * Converts a raw lowercase state string into an AlerterCallState.
 */
package com.galvevik.vera.grid.model.alerter;

public class AlerterUtils {
    /**
     * Matching is exact and case-sensitive: "held" gives HELD, but "Held", "cleared" or any
     * unknown text falls to the default and gives CLEARED. A null argument throws
     * NullPointerException, as any switch on a null String does.
     */
    public static AlerterCallState resolveState(String rawState) {
        switch (rawState) {
            case "originated":
                return AlerterCallState.ORIGINATED;
            case "calling":
                return AlerterCallState.CALLING;
            case "offered":
                return AlerterCallState.OFFERED;
            case "delivered":
                return AlerterCallState.DELIVERED;
            case "established":
                return AlerterCallState.ESTABLISHED;
            case "conference":
                return AlerterCallState.CONFERENCE;
            case "failed":
                return AlerterCallState.FAILED;
            case "three_way":
                return AlerterCallState.THREE_WAY;
            case "held":
                return AlerterCallState.HELD;
            case "retrieved":
                return AlerterCallState.RETRIEVED;
            case "transferred":
                return AlerterCallState.TRANSFERRED;
            default:
                return AlerterCallState.CLEARED;
        }
    }
}
