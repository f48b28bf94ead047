/*
 * Chat event constant CHAT with code 2. Private constructors keep it the only instance.
 */
package com.galvevik.vera.grid.channel;

public final class ChatEvent extends ChannelEvent {

  private ChatEvent() {
  }

  private ChatEvent(int event) {
    super(event);
  }

  public static final ChatEvent CHAT = new ChatEvent(2);

}
