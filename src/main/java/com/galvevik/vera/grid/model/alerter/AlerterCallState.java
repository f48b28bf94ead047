/*
 * Lists the twelve call states that AlerterUtils.resolveState maps raw strings onto.
 */
package com.galvevik.vera.grid.model.alerter;

public enum AlerterCallState {
    ORIGINATED,
    OFFERED,
    DELIVERED,
    ESTABLISHED,
    HELD,
    RETRIEVED,
    TRANSFERRED,
    CALLING,
    THREE_WAY,
    CONFERENCE,
    FAILED,
    CLEARED
}
