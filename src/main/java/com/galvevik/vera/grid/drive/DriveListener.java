/*
 * Receives drive events: upload and download links, finished uploads and downloads with their
 * local File, deletions by file id, and errors as GridError.
 */
package com.galvevik.vera.grid.drive;

import com.galvevik.vera.grid.error.GridError;

import java.io.File;

public interface DriveListener {

    void onUploadLinkReceived(DriveLinkResponse driveLink);

    void onFileUploaded(String fileId, File file);

    void onDownloadLinkReceived(DriveLinkResponse driveLink);

    void onError(GridError error);

    void onFileDeleted(String fileId);

    void onFileDownloaded(String fileId, File downloadedDriveFile);
}
