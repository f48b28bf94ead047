/*
 * Receives notifications when the event bus is joined or fails, and when voicemail messages are
 * created, updated or deleted.
 */
package com.galvevik.vera.grid.eventbus;

import com.galvevik.vera.grid.error.GridError;

public interface EventBusListener {

    void onEventBusJoined();

    void onEventBusError(GridError error);

    void onVoicemailMessageCreated(long count);

    void onVoicemailMessageUpdated();

    void onVoicemailMessageDeleted();

}
