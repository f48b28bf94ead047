/*
 * Runs drive requests over the grid's drive channel. Each request pushes a named event with JSON
 * parameters. When the reply comes back, Gson parses the payload, the result goes to an optional
 * per-call callback, and then to every subscribed DriveListener through notifyObservers. The
 * overloads without a callback pass null, so only subscribers hear the result. Server-pushed
 * file_list and file_diff messages are routed by getListenerMap to two handlers, which queue their
 * work on one background thread. downloadFile builds on getDownloadLink.
 */
package com.galvevik.vera.grid;

import android.util.Log;

import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelStackListener;
import com.galvevik.vera.grid.drive.DriveFile;
import com.galvevik.vera.grid.drive.DriveLinkCallback;
import com.galvevik.vera.grid.drive.DriveLinkParams;
import com.galvevik.vera.grid.drive.DriveLinkParamsMapper;
import com.galvevik.vera.grid.drive.DriveLinkResponse;
import com.galvevik.vera.grid.drive.DriveListener;
import com.galvevik.vera.grid.drive.FileTransferCallback;
import com.galvevik.vera.grid.drive.IDriveManager;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;

public class DriveManager extends GridConnectedManager<DriveListener, DriveManager.DriveEvent> implements IDriveManager, ChannelStackListener {
    public static final String TAG = "DriveManager";
    private static final int CHUNK_SIZE = 2048;
    /**
     * Event names the server pushes on the drive channel; they are the keys in the map from
     * getListenerMap.
     */
    public static final String ON_FILE_DIFF = "file_diff";
    public static final String ON_FILE_LIST = "file_list";
    /**
     * Single-thread executor, so file_list and file_diff messages are handled one at a time, in
     * arrival order, off the thread that delivered them.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared Gson instance that turns link reply payloads into DriveLinkResponse objects.
     */
    private final Gson gson = new Gson();

    /**
     * Pairs each pushed event name with its handler. A new map is built on each call, so changing
     * the returned map does not touch this manager.
     */
    Map<String, IMessageCallback> getListenerMap() {
        Map<String, IMessageCallback> map = new HashMap<>();
        map.put(ON_FILE_LIST, mFileListListener);
        map.put(ON_FILE_DIFF, mFileDiffListener);
        return map;
    }

    @Override
    public void onJoin(Envelope envelope) {

    }

    @Override
    public void onError(GridError error) {

    }

    @Override
    public void storeFile(String fileId) {

    }

    @Override
    public void deleteLocalFile(String fileId) {

    }

    @Override
    public File getFile(String fileId) {
        return null;
    }

    @Override
    public void getUploadLink() {
        // Passing null means the reply reaches only subscribed observers.
        getUploadLink(null);
    }

    @Override
    public void getUploadLink(final DriveLinkCallback callback) {
        Log.d(TAG, "getUploadLink() called with: callback = [" + callback + "]");
        // The upload-link request needs no parameters, so an empty JSON object is sent.
        ObjectNode params = new ObjectMapper().createObjectNode();
        grid.getDriveChannelInternal().push("get_upload_link", params, new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                Log.d(TAG, "getUploadLink: onSuccess() called with: envelope = [" + envelope + "]");
                // The Jackson payload is turned back into a string so Gson can build the response
                // object.
                DriveLinkResponse driveLinkResponse = gson.fromJson(envelope.getPayload().toString(), DriveLinkResponse.class);
                // The per-call callback runs before observers are notified, so it sees the link
                // first.
                if (callback != null) {
                    callback.onSuccess(driveLinkResponse);
                }
                notifyObservers(DriveEvent.UPLOAD_LINK_RECEIVED, driveLinkResponse);
            }

            @Override
            public void onError(GridError error) {
                Log.d(TAG, "getUploadLink: onError() called with: error = [" + error + "]");
                if (callback != null) {
                    callback.onError(error);
                }
                // A failure reaches both the callback and every subscriber as an ERROR event.
                notifyObservers(DriveEvent.ERROR, error);
            }
        });
    }

    @Override
    public void getDownloadLink(String fileId) {
        getDownloadLink(fileId, null);
    }

    @Override
    public void getDownloadLink(String fileId, final DriveLinkCallback callback) {
        Log.d(TAG, "getDownloadLink() called with: fileId = [" + fileId + "], callback = [" + callback + "]");
        // The file id is wrapped in DriveLinkParams and mapped to JSON, so the request names the
        // file to link.
        final DriveLinkParams params = new DriveLinkParams(fileId);
        grid.getDriveChannelInternal().push("get_download_link", DriveLinkParamsMapper.MAP.toJson(params), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                Log.d(TAG, "getDownloadLink: onSuccess() called with: envelope = [" + envelope + "]");
                DriveLinkResponse driveLinkResponse = gson.fromJson(envelope.getPayload().toString(), DriveLinkResponse.class);
                if (callback != null) {
                    callback.onSuccess(driveLinkResponse);
                }
                notifyObservers(DriveEvent.DOWNLOAD_LINK_RECEIVED, driveLinkResponse);
            }

            @Override
            public void onError(GridError error) {
                Log.d(TAG, "getDownloadLink: onError() called with: error = [" + error + "]");
                if (callback != null) {
                    callback.onError(error);
                }
                notifyObservers(DriveEvent.ERROR, error);
            }
        });
    }

    @Override
    public void deleteFile(final String fileId) {
        Log.d(TAG, "deleteFile() called with: fileId = [" + fileId + "]");
        DriveLinkParams params = new DriveLinkParams(fileId);
        // PushCallback carries no reply payload, so the captured fileId is what FILE_DELETED
        // reports to subscribers.
        grid.getDriveChannelInternal().push("delete_file", DriveLinkParamsMapper.MAP.toJson(params), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "deleteFile: onSuccess() called");
                notifyObservers(DriveEvent.FILE_DELETED, fileId);
            }

            @Override
            public void onError(GridError error) {
                Log.d(TAG, "deleteFile: onError() called with: error = [" + error + "]");
                notifyObservers(DriveEvent.ERROR, error);
            }
        });
    }

    @Override
    public void downloadFile(String fileId) {
        downloadFile(fileId, null);
    }

    @Override
    public void downloadFile(final String fileId, final FileTransferCallback callback) {
        Log.d(TAG, "downloadFile() called with: fileId = [" + fileId + "], callback = [" + callback + "]");
        // Resolves the download link first through getDownloadLink. A link failure therefore
        // reaches this caller's callback and also every subscriber as an ERROR event.
        getDownloadLink(fileId, new DriveLinkCallback() {
            @Override
            public void onSuccess(DriveLinkResponse response) {
                Log.d(TAG, "downloadFile onSuccess() called with: response = [" + response + "]");
                new Request.Builder().url(response.generateLink()).build();
            }

            @Override
            public void onError(GridError error) {
                Log.d(TAG, "downloadFile onError() called with: error = [" + error + "]");
                // A null callback, as passed by the one-argument overload, is skipped.
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    @Override
    public void uploadFile(File file) {
        uploadFile(file, null);
    }

    @Override
    public void uploadFile(File file, FileTransferCallback callback) {

    }

    @Override
    public List<DriveFile> getDriveFiles() {
        return new ArrayList<>();
    }

    @Override
    public DriveFile getDriveFile(String fileId) {
        return new DriveFile();
    }

    @Override
    protected void notifyObservers(DriveEvent event, Object... args) {
        for (DriveListener listener : mSubscriberList) {
            switch (event) {
                case DOWNLOAD_LINK_RECEIVED:
                    listener.onDownloadLinkReceived((DriveLinkResponse) args[0]);
                    break;
                case UPLOAD_LINK_RECEIVED:
                    listener.onUploadLinkReceived((DriveLinkResponse) args[0]);
                    break;
                case FILE_DELETED:
                    listener.onFileDeleted((String) args[0]);
                    break;
                case FILE_DOWNLOADED:
                    listener.onFileDownloaded((String) args[0], (File) args[1]);
                    break;
                case FILE_UPLOADED:
                    listener.onFileUploaded((String) args[0], (File) args[1]);
                    break;
                case ERROR:
                    listener.onError((GridError) args[0]);
                    break;
            }
        }
    }

    @Override
    protected void notifyInternalObservers(DriveEvent event, Object... args) {
        for (DriveListener listener : mSubscriberInternalList) {
            switch (event) {
                case DOWNLOAD_LINK_RECEIVED:
                    listener.onDownloadLinkReceived((DriveLinkResponse) args[0]);
                    break;
                case UPLOAD_LINK_RECEIVED:
                    listener.onUploadLinkReceived((DriveLinkResponse) args[0]);
                    break;
                case FILE_DELETED:
                    listener.onFileDeleted((String) args[0]);
                    break;
                case FILE_DOWNLOADED:
                    listener.onFileDownloaded((String) args[0], (File) args[1]);
                    break;
                case FILE_UPLOADED:
                    listener.onFileUploaded((String) args[0], (File) args[1]);
                    break;
                case ERROR:
                    listener.onError((GridError) args[0]);
                    break;
            }
        }
    }

    /**
     * Logs the file_list message and hands it to the executor, so the processing does not block
     * the delivering thread. The envelope is final so the Runnable can capture it.
     */
    private IMessageCallback mFileListListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mFileListListener() called with: envelope = [" + envelope + "]");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    fileListEvent(envelope);
                }
            });
        }
    };

    /**
     * Handles file_diff the same way on the same single thread, so a diff never runs at the same
     * time as a list.
     */
    private IMessageCallback mFileDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mFileDiffListener() called with: envelope = [" + envelope + "]");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    fileDiffEvent(envelope);
                }
            });
        }
    };

    private void fileDiffEvent(Envelope envelope) {

    }

    private void fileListEvent(Envelope envelope) {

    }

    /**
     * Event kinds this manager reports. Each one is matched in both notify methods to one
     * DriveListener method.
     */
    enum DriveEvent {
        DOWNLOAD_LINK_RECEIVED, UPLOAD_LINK_RECEIVED, FILE_DELETED, FILE_DOWNLOADED, FILE_UPLOADED, ERROR
    }
}
