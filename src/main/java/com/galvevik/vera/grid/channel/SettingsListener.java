/*
 * Receives settings results: the full state, presence and job title updates with matching error
 * callbacks, avatar URL changes, and a no-argument onMSubChanged signal.
 */
package com.galvevik.vera.grid.channel;

import com.galvevik.vera.grid.settings.SettingsState;

public interface SettingsListener {
    void onSettingsReceived(SettingsState settings);

    void onPresenceUpdated(boolean available);

    void onPresenceUpdateError(boolean available);

    void onJobTitleUpdated(String jobTitle);

    void onJobTitleUpdateError(String oldJobTitle);

    void onAvatarUpdated(String url);

    void onMSubChanged();
}
