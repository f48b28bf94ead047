/*
 * Adds the roster event with code 2, the same number PhonebookEvent uses for its event.
 */
package com.galvevik.vera.grid.channel;

public final class RosterEvent extends ChannelEvent {

    public final static RosterEvent ROSTER = new RosterEvent(2);

    private RosterEvent() {
    }

    private RosterEvent(int event) {
        super(event);
    }
}
