/*
 * Adds the phonebook event, code 2, to the channel events matched by getEvent().
 */
package com.galvevik.vera.grid.channel;

public final class PhonebookEvent extends ChannelEvent {

    public final static PhonebookEvent PHONEBOOK = new PhonebookEvent(2);

    private PhonebookEvent() {
    }

    private PhonebookEvent(int event) {
        super(event);
    }
}
