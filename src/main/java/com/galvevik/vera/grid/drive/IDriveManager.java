/*
 * Declares drive operations: getting upload or download links, transferring files, deleting remote
 * or local copies, and reading files by id. Link and transfer methods return void and come in
 * pairs, one of each taking a DriveLinkCallback or FileTransferCallback for that call's result.
 */
package com.galvevik.vera.grid.drive;

import java.io.File;
import java.util.List;

public interface IDriveManager {

    void storeFile(String phoneNumber);

    void getUploadLink();

    void getUploadLink(DriveLinkCallback driveLinkCallback);

    void uploadFile(File file);

    void uploadFile(File file, FileTransferCallback callback);

    void getDownloadLink(String fileId);

    void getDownloadLink(String fileId, DriveLinkCallback driveLinkCallback);

    void downloadFile(String fileId);

    void downloadFile(String fileId, FileTransferCallback callback);

    void deleteFile(String fileId);

    void deleteLocalFile(String fileId);

    File getFile(String fileId);

    DriveFile getDriveFile(String fileId);

    List<DriveFile> getDriveFiles();
}
