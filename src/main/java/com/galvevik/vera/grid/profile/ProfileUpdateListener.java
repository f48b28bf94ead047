package com.galvevik.vera.grid.profile;

import com.galvevik.vera.grid.error.GridError;

/**
 * Callbacks for profile fetch and set results, each with its own error method, and for the
 * connection state of the profile channel.
 */
public interface ProfileUpdateListener {
    /**
     * Profile is received successfully.
     *
     * @param profile Profile data.
     */
    void onProfileReceived(Profile profile);

    /**
     * Profile receive is errorred.
     *
     * @param gridError Reason object.
     */
    void onProfileReceiveError(GridError gridError);

    /**
     * Profile set operation succeeded.
     */
    void onProfileSet();

    /**
     * Profile set operation errorred.
     *
     * @param gridError Reason object.
     */
    void onProfileSetError(GridError gridError);

    /**
     * Profile websocket channel is connected.
     */
    void onProfileConnected();

    /**
     * Profile websocket channel is disconnected.
     */
    void onProfileDisconnected();

}
