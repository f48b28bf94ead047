package com.galvevik.vera.grid.settings;

import com.galvevik.vera.grid.channel.SettingsListener;

/**
 * Setters for the connected user's profile and presence settings, plus listener registration.
 */
public interface ISettingsManager {

    /**
     * Sets the user job title
     *
     * @param jobTitle
     */
    void setJobTitle(String jobTitle);

    /**
     * Sets the connected agent presence status
     *
     * @param presenceState {@link String}, preconfigured state mapping values as per project configuration
     */
    void setPresenceState(String presenceState);

    /**
     * Hides presence status in availability tree
     *
     * @param fromVeraSettings {@link boolean}, preconfigured state mapping values as per project configuration
     */
    void setPresenceState(boolean fromVeraSettings);

    /**
     * Sets the connected agent presence sub-status state
     *
     * @param presenceSubStatus {@link String}, preconfigured state mapping values as per project configuration
     */
    void setPresenceStateSubStatus(String presenceSubStatus);

    /**
     * Sets the agent's auto email profile configuration
     *
     * @param autoEmail {@link Boolean} flag
     */
    void setAutoEmail(Boolean autoEmail);

    /**
     * Sets the agent's auto CRM profile configuration
     *
     * @param autoCRM {@link Boolean} flag
     */
    void setAutoCRM(Boolean autoCRM);

    /**
     * unsubscribe expects the same listener instance that was passed to subscribe.
     */
    void subscribe(SettingsListener settingsListener);

    void unsubscribe(SettingsListener settingsListener);
}
