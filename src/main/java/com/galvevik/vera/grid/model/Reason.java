/*
 * Pairs a call-ending event kind (busy, canceled or bye) with a phrase.
 */
package com.galvevik.vera.grid.model;

public class Reason {
    private Event mEvent;
    private String mPhrase;


    /**
     * Sets the phrase to an empty string, so getPhrase returns non-null unless a null is passed in
     * later.
     */
    public Reason(Event event) {
        mEvent = event;
        mPhrase = "";
    }

    public Reason(Event event, String phrase) {
        mEvent = event;
        mPhrase = phrase;
    }

    public Event getEvent() {
        return mEvent;
    }

    public void setEvent(Event mEvent) {
        this.mEvent = mEvent;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public void setPhrase(String mPhrase) {
        this.mPhrase = mPhrase;
    }

    public enum Event {BUSY, CANCELED, BYE}

}
