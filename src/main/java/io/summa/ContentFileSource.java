/*
 * Lets the user pick a document of the supported MIME types and copies it into a local file.
 * obtainFile builds an ACTION_GET_CONTENT intent wrapped in a chooser, starts it with
 * pickRequestId and waits on lock(obtainTimeout). onActivityResult resolves the picked URI's file
 * name, creates a file with the same name and extension, streams the content into it, sets result
 * and calls unlock. obtainFile then delivers onFile, onCancel or onError from result and
 * globalResultCode.
 */
package io.summa;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>Obtains a file from content using {@link android.content.Intent#ACTION_GET_CONTENT}.</p>
 *
 */
public class ContentFileSource extends ContextualFileSource {

    private final String tag = getClass().getSimpleName();

    /**
     * -2 is neither RESULT_OK nor RESULT_CANCELED, so a null result without a received code is an
     * error.
     */
    private int globalResultCode = -2; // no activity result received yet

    private final int pickRequestId = 5;
    private final int obtainTimeout = 500;

    private File result;

    @Override
    public void obtainFile(FileCallback callback) throws IllegalStateException {

        if (callback == null) {
            Log.d(tag,"File" + "Callback can't be null.");
            return;
        }

        // Cleared first so only a file copied for this request is delivered.
        result = null;

        if (client == null) {
            throw new IllegalStateException("Not attached to " + "client. Please use ImageToolkit.");
        }

        Intent chooseFileIntent = new Intent();

        final String[] mimetypes = getSupportedFileTypesAsArray();

        // The wildcard type lets any content past the base filter, and EXTRA_MIME_TYPES then
        // narrows the offer to the supported types.
        chooseFileIntent.setType("*/*");
        chooseFileIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        chooseFileIntent.setAction(Intent.ACTION_GET_CONTENT);

        final Intent i = Intent.createChooser(chooseFileIntent, "Select File");
        ((AppCompatActivity) client).startActivityForResult(i, pickRequestId);

        // lock returning false means TIMEOUT_ERROR; every failure path closes the chooser through
        // finishActivity.
        if (lock(obtainTimeout)) {
            if(result == null) {
                if (globalResultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(MediaToolkit.ERROR.FILE_UNAVAILABLE_ERROR);
                }
                ((AppCompatActivity) client).finishActivity(pickRequestId);
            } else {
                callback.onFile(result);
            }
        } else {
            callback.onError(MediaToolkit.ERROR.TIMEOUT_ERROR);
            ((AppCompatActivity) client).finishActivity(pickRequestId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == pickRequestId) {
            globalResultCode = resultCode;
            Log.v(tag, "Received activity result.");
            if (resultCode == Activity.RESULT_OK) {
                if (data.getData() != null) {
                    try {
                        final Uri originalUri = data.getData();
                        // The copy keeps the picked file's own name and extension.
                        final String FileNameWithE = FileUtils.getFileNameWithExtension(
                                (AppCompatActivity) client, originalUri);
                        // Without a name the copy is skipped, but unlock still runs before
                        // returning; since the code was RESULT_OK, obtainFile reports
                        // FILE_UNAVAILABLE_ERROR.
                        if(FileNameWithE == null) {
                            Log.e(tag, "Error: File name could not be obtained.");
                            unlock();
                            return;
                        }

                        final ContentResolver re =
                                ((AppCompatActivity) client).getContentResolver();

                        final String filename = FileUtils.getFileName(FileNameWithE);
                        final String extension = FileUtils.getFileExtension(FileNameWithE);

                        final File file = client.createFile(filename, extension);
                        // try-with-resources closes both streams even when a read or write throws.
                        try (InputStream in = re.openInputStream(originalUri);
                             OutputStream out = new FileOutputStream(file)) {
                            byte buffer[] = new byte[1024];
                            int len = 0;
                            // A null stream skips the copy, leaving the new file empty, and that
                            // file is still set as result.
                            if (in != null) {
                                // read returns -1 at end of stream, which ends the loop of
                                // 1024-byte chunks.
                                while ((len = in.read(buffer)) > 0)
                                    out.write(buffer, 0, len);
                            }
                            result = file;
                        }
                    } catch (Exception e) {
                        Log.e(tag, "Error: " + e);
                    }
                } else {
                    Log.e(tag, "Received null data.");
                }
            }
            // Releases the wait in obtainFile for every result carrying pickRequestId.
            unlock();
        }
    }
}
