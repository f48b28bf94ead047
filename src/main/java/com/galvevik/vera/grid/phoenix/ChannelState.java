/*
 * States of a channel: closed, errored, joined or joining.
 */
package com.galvevik.vera.grid.phoenix;

public enum ChannelState {

    CLOSED, ERRORED, JOINED, JOINING
}
