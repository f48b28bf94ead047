/*
 * Reports a file transfer's progress percentage, its file id and File on success, or a GridError.
 */
package com.galvevik.vera.grid.drive;

import com.galvevik.vera.grid.error.GridError;

import java.io.File;

public interface FileTransferCallback {

    void onSuccess(String fileId, File file);

    void onProgress(int percentage);

    void onError(GridError error);
}
