/*
 * Callback for a chat message's file transfer: progress reports, success with the file name and
 * file, or an error.
 */
package com.galvevik.vera.grid.chat;

import com.galvevik.vera.grid.error.GridError;

import java.io.File;

public interface ChatFileTransferCallback {
    void onProgress(ChatMessage chatMessage, int progress);
    void onSuccess(ChatMessage chatMessage, String fileName, File message);
    void onError(ChatMessage chatMessage, GridError error);
}
