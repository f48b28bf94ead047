/*
 * Package-private contract for adding and removing a ChannelListener on a channel.
 */
package com.galvevik.vera.grid.channel;

interface ChannelSubscription {

  void subscribe(ChannelListener listener);

  void unsubscribe(ChannelListener listener);

}
