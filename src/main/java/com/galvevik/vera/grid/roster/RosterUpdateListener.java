/*
 * Declares two no-argument notifications, onRosterUpdate and onRosterFull, for roster listeners.
 */
package com.galvevik.vera.grid.roster;

public interface RosterUpdateListener {
    public void onRosterUpdate();

    public void onRosterFull();
}
