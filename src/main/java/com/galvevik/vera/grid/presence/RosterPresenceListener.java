package com.galvevik.vera.grid.presence;

import com.galvevik.vera.grid.channel.ChannelListener;

/**
 * Listener for receiving presence channel events.
 */
public interface RosterPresenceListener extends ChannelListener {

}
