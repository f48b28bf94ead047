package com.ixlalio.umc.statusreporter.capability;

/**
 * Defines a capability for toggling certain
 * processes which also need a state presented.
 */
public interface Toggleable {

    /**
     * Start the processing state.
     */
    void start();

    /**
     * Stop the processing state.
     */
    void stop();

    /**
     * Find out if it's started.
     *
     * @return True if started, false otherwise.
     */
    boolean isStarted();

    /**
     * Find out if it's ready.
     *
     * @return True if ready, false otherwise.
     */
    boolean isReady();
}
