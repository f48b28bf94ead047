/*
 * Event-bus channel events, compared by integer code: JOINED uses 1 and ERROR 0, while voicemail
 * message created, updated and deleted take 2 to 4.
 */
package com.galvevik.vera.grid.channel;

public final class EventBusEvent extends ChannelEvent {

    public final static EventBusEvent JOINED = new EventBusEvent(1);

    public final static EventBusEvent ERROR = new EventBusEvent(0);

    public final static EventBusEvent VOICEMAIL_MESSAGE_CREATED = new EventBusEvent(2);

    public final static EventBusEvent VOICEMAIL_MESSAGE_UPDATED = new EventBusEvent(3);

  public final static EventBusEvent VOICEMAIL_MESSAGE_DELETED = new EventBusEvent(4);

  private EventBusEvent() {

  }

    private EventBusEvent(int event) {
        super(event);
    }
}
