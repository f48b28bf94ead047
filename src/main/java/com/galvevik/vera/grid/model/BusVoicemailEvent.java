/*
 * Immutable event carrying a voicemail change kind (created, updated or deleted) and a delay in
 * milliseconds; both values are fixed at construction and have no setters.
 */
package com.galvevik.vera.grid.model;

public class BusVoicemailEvent {

    private final Type type;
    private final long delayMillis;

    public BusVoicemailEvent(Type type, long delayMillis) {
        this.type = type;
        this.delayMillis = delayMillis;
    }

    public Type getType() {
        return type;
    }

    public long getDelayMillis() {
        return delayMillis;
    }

    public enum Type {
        CREATED,
        UPDATED,
        DELETED
    }

}
