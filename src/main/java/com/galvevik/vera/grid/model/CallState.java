/*
 * Lists the states a GridCall can be in; GridCall's field default is IDLE.
 */
package com.galvevik.vera.grid.model;

public enum CallState {
    IDLE, INVITING, INCOMING, RINGING, ESTABLISHED, BUSY, PROGRESS, CANCELED, BYE, ERROR
}
