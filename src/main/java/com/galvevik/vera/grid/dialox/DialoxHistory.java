/*
 * Holds one page of conversation events plus the token for the next page, as built by
 * DialoxHistoryMapper.
 */
package com.galvevik.vera.grid.dialox;

import java.util.ArrayList;
import java.util.List;

public class DialoxHistory {

    public static final String EVENTS = "events";
    public static final String NEXT = "next";
    public static final String RESPONSE = "response";

    /**
     * The list is never null, because both the initializer and setEvents replace null with an
     * empty list, so iteration needs no null check.
     */
    private List<DialoxHistoryEvent> events = new ArrayList<>();
    private String next;

    public List<DialoxHistoryEvent> getEvents() {
        return events;
    }

    public void setEvents(List<DialoxHistoryEvent> events) {
        if (events == null) {
            this.events = new ArrayList<>();
            return;
        }
        // Stores the caller's list itself, so later changes through either reference show in both.
        this.events = events;
    }

    public void addEvent(DialoxHistoryEvent event) {
        if (event != null) {
            events.add(event);
        }
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    /**
     * Scans events in list order and returns the first non-null summary from an event that reports
     * itself as a summary template, or null when none does.
     */
    public String getSummarySubtitle() {
        for (DialoxHistoryEvent dialoxHistoryEvent : this.events) {
            if (dialoxHistoryEvent.isSummaryTemplate()) {
                String summary = dialoxHistoryEvent.getSummary();
                if (summary != null) {
                    return summary;
                }
            }
        }
        return null;
    }
}
