/*
 * Pairs a chat message with the callback to notify about its media download. Equality and hashing
 * are keyed on the message's local id, so two items for the same message compare equal.
 */
package com.galvevik.vera.grid.chat;

import android.text.TextUtils;

import java.util.UUID;

public class ChatMediaDownloadItem {

    private ChatMessage message;
    private ChatFileTransferCallback callback;


    public ChatMediaDownloadItem(ChatMessage message, ChatFileTransferCallback callback) {
        this.message = message;
        this.callback = callback;
    }

    public ChatMessage getMessage() { return message; }

    public ChatFileTransferCallback getCallback() { return callback; }

    /**
     * Two items are equal when their messages have the same local id.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null || getClass() != other.getClass()) {
            return false;
        } else {
            return ((ChatMediaDownloadItem) other).getMessage().getLocalId().equals(this.message.getLocalId());
        }
    }

    @Override
    public int hashCode() {
        String localId = this.message.getLocalId();
        // A null local id falls back to identity hashing and an empty one hashes to 0. Any other
        // id is parsed as a UUID, so it must be UUID text or UUID.fromString throws
        // IllegalArgumentException.
        return localId == null ? super.hashCode() : TextUtils.isEmpty(localId) ? 0 : UUID.fromString(localId).hashCode();
    }
}
