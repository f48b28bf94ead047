/*
 * Receives a provider operation's outcome. Success carries the resulting state, which is null
 * after a delete.
 */
package com.galvevik.vera.grid.settings;

public interface SettingsStateProviderCallback {
    void onSuccess(SettingsState settingsState);

    void onError();
}
