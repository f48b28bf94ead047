/*
 * Names the five kinds of conversation event this package distinguishes.
 */
package com.galvevik.vera.grid.dialox;

public enum DialoxEvent {
    HISTORY,
    CONVERSATION_META,
    MESSAGE,
    THINKING,
    SUMMARY
}
