/*
 * Lists the settings channel events with codes 2 through 9. Code 2 is also used by PhonebookEvent
 * and RosterEvent, and events are compared by their getEvent() number, so a comparison by number
 * alone cannot tell SETTINGS_STATE from those.
 */
package com.galvevik.vera.grid.channel;

public final class SettingsEvent extends ChannelEvent {

    public final static SettingsEvent SETTINGS_STATE = new SettingsEvent(2);
    public final static SettingsEvent PRESENCE_UPDATED = new SettingsEvent(3);
    /**
     * Presence and job title each have a success event and an error event with the next code.
     */
    public final static SettingsEvent PRESENCE_UPDATE_ERROR = new SettingsEvent(4);
    public final static SettingsEvent JOB_TITLE_UPDATED = new SettingsEvent(5);
    public final static SettingsEvent JOB_TITLE_UPDATE_ERROR = new SettingsEvent(6);
    public final static SettingsEvent STATE_UPDATED = new SettingsEvent(7);
    public final static SettingsEvent MSUB_UPDATED = new SettingsEvent(8);
    public final static SettingsEvent AVATAR_UPDATED = new SettingsEvent(9);

    private SettingsEvent() {
    }

    private SettingsEvent(int event) {
        super(event);
    }
}
