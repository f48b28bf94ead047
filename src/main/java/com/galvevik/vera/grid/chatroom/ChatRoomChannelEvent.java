/*
 * Holds an integer event code for a chat room channel: ERROR keeps the default 0, JOINED carries
 * 1.
 */
package com.galvevik.vera.grid.chatroom;

public class ChatRoomChannelEvent {

    public static final ChatRoomChannelEvent ERROR = new ChatRoomChannelEvent();
    public static final ChatRoomChannelEvent JOINED = new ChatRoomChannelEvent(1);

    private int event = 0;

    ChatRoomChannelEvent() { /*EMPTY*/ }

    ChatRoomChannelEvent(int event) {
        this.event = event;
    }

    public int getEvent() {
        return event;
    }
}
