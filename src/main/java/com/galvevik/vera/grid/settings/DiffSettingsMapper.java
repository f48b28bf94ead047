package com.galvevik.vera.grid.settings;

/**
 * Contract for applying a settings diff operation to a {@link SettingsState}.
 */
public interface DiffSettingsMapper {
    /**
     * Applies the operation to the given state in place and returns a result flag.
     */
    boolean performSettingsDiffOperation(SettingsDiffOperation settingsDiffOperation, SettingsState instance);
}
