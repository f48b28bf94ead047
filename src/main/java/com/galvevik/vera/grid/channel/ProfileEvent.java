/*
 * Declares no event constants, and both constructors are private, so only this class could create
 * instances.
 */
package com.galvevik.vera.grid.channel;

public class ProfileEvent extends ChannelEvent {

    private ProfileEvent() {
    }

    private ProfileEvent(int event) {
        super(event);
    }
}
