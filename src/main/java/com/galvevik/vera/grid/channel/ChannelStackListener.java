/*
 * Marker subtype of ChannelListener. ChannelStackBuilder subscribes these only to the last channel
 * of a stack.
 */
package com.galvevik.vera.grid.channel;

public interface ChannelStackListener extends ChannelListener {
}
