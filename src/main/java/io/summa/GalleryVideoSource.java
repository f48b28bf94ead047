/*
 * Lets the user pick a video from the device gallery and copies it into a file the client
 * provides. obtainVideo runs on MediaToolkit's executor, launches a picker with request code 4 and
 * then waits in lock. onActivityResult is reached through MediaToolkit's forwarding; it copies the
 * chosen content and calls unlock. The two methods share result and globalResultCode across these
 * threads, and the callback receives the file, a cancel or an error.
 */
package io.summa;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class GalleryVideoSource extends ContextualVideoSource {
    private final int obtainTimeout = 500;
    /**
     * Request code 4 lets onActivityResult pick this picker's reply out of the results
     * MediaToolkit forwards to every handler. ImageCrop uses 2.
     */
    private final int pickRequestId = 4;
    private final String tag = getClass().getSimpleName();
    private File result;
    /**
     * Starts at -2, which matches neither RESULT_OK (-1) nor RESULT_CANCELED (0).
     */
    private int globalResultCode = -2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != pickRequestId) {
            return;
        }
        globalResultCode = resultCode;

        Log.v(tag, "Received activity result.");

        if (resultCode == Activity.RESULT_OK) {
            // The picked content URI is streamed in 1024-byte chunks into a new file from
            // client.createVideoFile. Any failure, including the cast when client is not an
            // AppCompatActivity, is only logged and leaves result null.
            if (data.getData() != null) {
                try {
                    ContentResolver contentResolver = ((AppCompatActivity) client).getContentResolver();
                    File file = client.createVideoFile();
                    try (InputStream inputStream = contentResolver.openInputStream(data.getData());
                         OutputStream outputStream = new FileOutputStream(file)) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buf)) > 0) {
                            outputStream.write(buf, 0, len);
                        }
                        inputStream.close();
                        outputStream.close();
                        result = file;
                    }
                } catch (Exception e) {
                    Log.e(tag, "Error: " + e);
                }
            } else {
                Log.e(tag, "Received null data.");
            }
        }
        // Runs for every result with this request code, success or failure, so the waiting
        // obtainVideo wakes without running out its timeout.
        unlock();
    }

    @Override
    public void obtainVideo(VideoCallback videoCallback) throws IllegalStateException {
        if (videoCallback == null) {
            Log.d(tag, "VideoCallback can't be null.");
            return;
        }
        result = null;
        Intent pickIntent;
        if (client != null) {
            String[] supportedTypes = getSupportedFileTypesAsArray();
            // From API 33 the system photo picker is used. Older versions end up with
            // ACTION_GET_CONTENT wrapped in a chooser, because setAction below replaces
            // ACTION_PICK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pickIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                pickIntent.setType("video/*");
                pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, supportedTypes);
                ((AppCompatActivity) client).startActivityForResult(pickIntent, pickRequestId);
            } else {
                pickIntent = new Intent(Intent.ACTION_PICK);
                pickIntent.setType("video/*");
                pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, supportedTypes);
                pickIntent.setAction(Intent.ACTION_GET_CONTENT);
                Intent galleryChooserIntent = Intent.createChooser(pickIntent, "Select Video");
                ((AppCompatActivity) client).startActivityForResult(galleryChooserIntent, pickRequestId);
            }

            // A true return means a result arrived. A null result then becomes onCancel if the
            // picker reported RESULT_CANCELED, and VIDEO_UNAVAILABLE_ERROR otherwise. False means
            // the wait expired. Both failure paths close the picker with finishActivity.
            if (lock(obtainTimeout)) {
                if (result == null) {
                    if (globalResultCode == Activity.RESULT_CANCELED) {
                        videoCallback.onCancel();
                    } else {
                        videoCallback.onError(MediaToolkit.ERROR.VIDEO_UNAVAILABLE_ERROR);
                    }
                    ((AppCompatActivity) client).finishActivity(pickRequestId);
                    return;
                }
                videoCallback.onVideo(result);
            } else {
                videoCallback.onError(MediaToolkit.ERROR.TIMEOUT_ERROR);
                ((AppCompatActivity) client).finishActivity(pickRequestId);
            }
        } else {
            throw new IllegalStateException("Not attached to client. Please use ImageToolkit.");
        }
    }

}
