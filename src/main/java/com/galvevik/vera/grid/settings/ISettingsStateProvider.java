/*
 * Contract for initializing, storing, replacing, deleting and reading the settings state. The
 * callback methods report through SettingsStateProviderCallback, while the no-argument getSettings
 * returns the value directly.
 */
package com.galvevik.vera.grid.settings;

import android.content.Context;

public interface ISettingsStateProvider {
    void initialize(Context applicationContext);

    void insertSettings(SettingsState settingsState, SettingsStateProviderCallback settingsStateProviderCallback);

    void updateSettings(SettingsState settingsState, SettingsStateProviderCallback settingsStateProviderCallback);

    void replaceSettings(SettingsState settingsState, SettingsStateProviderCallback settingsStateProviderCallback);

    void deleteSettings(SettingsStateProviderCallback settingsStateProviderCallback);

    void getSettings(SettingsStateProviderCallback settingsStateProviderCallback);

    SettingsState getSettings();
}
