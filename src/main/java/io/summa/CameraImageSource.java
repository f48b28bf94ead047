/*
 * Takes a still photo with MaterialCamera and hands the caller a downscaled JPEG copy. obtainImage
 * resets the shared fields, creates a PNG target file and its FileProvider URI, starts the camera
 * with captureRequestId, then waits on lock(obtainTimeout). onActivityResult records the result
 * code, turns a successful capture into a JPEG stored in result, deletes the capture file and
 * calls unlock. obtainImage then reads result and globalResultCode to choose onImage, onCancel or
 * onError.
 */
package io.summa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import io.summa.toolkit.MaterialCamera;
import io.summa.toolkit.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <p>Obtains an image file from the camera using {@link MaterialCamera}.</p>
 *
 */
public class CameraImageSource extends ContextualImageSource {

    /**
     * Simple name of the runtime class, so log lines carry the concrete class name.
     */
    private final String tag = getClass().getSimpleName();

    private File photoFile;

    private Uri photoUri;

    /**
     * Written by onActivityResult for captureRequestId; -2 equals neither RESULT_OK (-1) nor
     * RESULT_CANCELED (0), so a null result without a received code counts as an error, not a
     * cancel.
     */
    private int globalResultCode = -2; // no activity result received yet
    private final int DEFAULT_IMAGE_SIZE = 1024;
    private final int obtainTimeout = 300;
    /**
     * Request code passed to start, matched in onActivityResult and passed to finishActivity; the
     * gallery, video and file sources use 2, 3 and 5.
     */
    private final int captureRequestId = 1;

    /**
     * The JPEG written by onActivityResult; only a non-null value makes obtainImage call onImage.
     */
    private File result;

    @Override
    public void obtainImage(ImageCallback callback) throws IllegalStateException {

        // A null callback is only logged; nothing is launched and no exception is thrown.
        if (callback == null) {
            Log.d(tag, "Image" + "Callback can't be null.");
            return;
        }

        // Cleared before anything else so a file from an earlier call is never delivered again.
        result = null;
        photoUri = null;
        photoFile = null;

        if (client == null) {
            throw new IllegalStateException("Not attached to " + "client. Please use ImageToolkit.");
        }

        // An IOException is only logged; photoUri stays null and the check below reports
        // IMAGE_UNAVAILABLE_ERROR.
        try {
            photoFile = client.createImageFile("png");
            // client is cast to AppCompatActivity here and below, so a client of any other type
            // fails with ClassCastException.
            photoUri = FileProvider.getUriForFile(
                    (AppCompatActivity) client, MediaToolkit.FILE_PROVIDER_AUTHORITY, photoFile);
        } catch (IOException e) {
            Log.e(tag, "Error: " + e);
        }

        if (photoUri == null) {
            callback.onError(MediaToolkit.ERROR.IMAGE_UNAVAILABLE_ERROR);
            return;
        }

        MaterialCamera camera = new MaterialCamera((Activity) client);
        camera
                .fullFileName(photoFile.getAbsolutePath())
                .stillShot()
                .allowRetry(true)
                .audioDisabled(true)
                .allowChangeCamera(true)
                .defaultToFrontFacing(true)
                .start(captureRequestId);
        // On every failure path finishActivity closes the camera activity started with
        // captureRequestId.
        if (lock(obtainTimeout)) {
            if(result == null) {
                // Only RESULT_CANCELED counts as a cancel; RESULT_OK without a usable image, or
                // the -2 start value, is an error.
                if(globalResultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel(MediaToolkit.CANCEL.IMAGE_SELECTED_CANCELED);
                } else {
                    callback.onError(MediaToolkit.ERROR.IMAGE_UNAVAILABLE_ERROR);
                }
                ((AppCompatActivity) client).finishActivity(captureRequestId);
            } else {
                callback.onImage(result);
            }
        } else {
            callback.onError(MediaToolkit.ERROR.TIMEOUT_ERROR);
            ((AppCompatActivity) client).finishActivity(captureRequestId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(tag, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");

        // Results for other request codes are ignored and do not call unlock.
        if (requestCode == captureRequestId) {

            globalResultCode = resultCode;

            Log.v(tag, "Received activity result.");
            if (resultCode == Activity.RESULT_OK) {

                // The returned URI is turned back into a path so ImageUtil can read it as a file.
                Uri getUri = Uri.parse(String.valueOf(data.getData()));

                Bitmap bitmap = ImageUtil.getRotatedBitmap(getUri.getPath(), DEFAULT_IMAGE_SIZE, DEFAULT_IMAGE_SIZE);
                if (bitmap != null) {

                    // Declared outside the try so the catch can delete a partly written file and
                    // the finally can close the stream.
                    File outbound = null;
                    FileOutputStream outputStream = null;
                    try {

                        // The output file is typed as JPEG to match the bytes written, which are
                        // always JPEG at quality 50.
                        outbound = client.createImageFile("jpg");
                        outputStream = new FileOutputStream(outbound);
                        // compress reports a failed write by returning false, not by throwing.
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)) {
                            throw new IOException("Writing the image failed");
                        }

                    } catch (Exception e) {
                        Log.e(tag, "Error: " + e);
                        // On any failure the new file is deleted, so no partial JPEG is kept.
                        if (outbound != null) {
                            delete(outbound);
                        }
                        outbound = null;
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                Log.e(tag, "Error: " + e);
                            }
                        }
                    }

                    // Frees the pixels and removes the PNG capture; both happen only when a bitmap
                    // was decoded, whether or not the JPEG write worked.
                    bitmap.recycle();
                    delete(photoFile);

                    // result stays null if creating or writing the output file failed, and
                    // obtainImage then reports an error.
                    if (outbound != null) {
                        result = outbound;
                    }

                    photoFile = null;
                    photoUri = null;
                }
            }
            // Called for every result carrying captureRequestId, including cancels and failed
            // decodes, so the wait in obtainImage ends before the timeout.
            unlock();
        }
    }

    /**
     * Deletes the file if it exists and logs the outcome; a missing file is only logged at verbose
     * level.
     */
    private void delete(File file) {
        if (file.exists()) {
            if (file.delete()) {
                Log.d(tag, "File removal ok: " + file.getAbsolutePath());
            } else {
                Log.w(tag, "File removal failed: " + file.getAbsolutePath());
            }
        } else {
            Log.v(tag, "File removal ignore: " +
                    file.getAbsolutePath());
        }
    }
}
