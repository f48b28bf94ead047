/*
 * Receives envelopes from a chat room channel, for new messages and for message status updates.
 */
package com.galvevik.vera.grid.chat;

import com.galvevik.vera.grid.phoenix.Envelope;

public interface ChatRoomChannelListener {
    void onChatMessage(Envelope envelope);
    void onChatMessageStatus(Envelope envelope);
}
