/*
 * Records a video with MaterialCamera into a file prepared before launch. obtainVideo creates the
 * target file, starts the camera with captureRequestId and waits on lock(obtainTimeout);
 * onActivityResult stores the result code, adopts videoFile as result when the camera returns
 * RESULT_OK with a data URI, and calls unlock. obtainVideo then reports onVideo, onCancel or
 * onError from result and globalResultCode.
 */
package io.summa;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import io.summa.image.R;
import io.summa.toolkit.MaterialCamera;

import java.io.File;
import java.io.IOException;

/**
 * <p>Obtains a video file recorded with the camera using {@link MaterialCamera}.</p>
 */
@SuppressWarnings("WeakerAccess")
public class CameraVideoSource extends ContextualVideoSource {

    private final String tag = getClass().getSimpleName();

    /**
     * -2 matches neither RESULT_OK nor RESULT_CANCELED, so a missing result is reported as an
     * error.
     */
    private int globalResultCode = -2; // no activity result received yet

    private final int obtainTimeout = 500;
    private File result;
    private final int captureRequestId = 3;
    private File videoFile;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == captureRequestId) {
            globalResultCode = resultCode;
            Log.v(tag, "Received activity result.");
            if (resultCode == Activity.RESULT_OK) {

                // Only the presence of a URI is checked; the delivered file is the path given to
                // fullFileName, not one read from the URI.
                if (data.getData() != null) {
                    result = videoFile;
                    videoFile = null;
                } else {
                    Log.e(tag, "Received null data.");
                }
            }
            // Runs for every result with this request code so obtainVideo stops waiting.
            unlock();
        }
    }

    @Override
    public void obtainVideo(VideoCallback callback) throws IllegalStateException {

        if (callback == null) {
            Log.d(tag, "Video" + "Callback can't be null.");
            return;
        }

        result = null;
        videoFile = null;

        if (client == null) {
            throw new IllegalStateException("Not attached to " +
                    "client. Please use ImageToolkit.");
        }

        try {
            videoFile = client.createVideoFile();
        } catch (IOException e) {
            Log.e(tag, "Error: " + e);
        }

        // Covers both a null return and an IOException from createVideoFile.
        if (videoFile == null) {
            callback.onError(MediaToolkit.ERROR.VIDEO_UNAVAILABLE_ERROR);
            return;
        }

        MaterialCamera camera = new MaterialCamera((Activity) client);
        // Caps the file at 1024 * 1024 * 4 = 4,194,304 bytes, records with audio at bit rates
        // 500000 and 128000, and waits for the user to confirm instead of submitting
        // automatically.
        camera
                .fullFileName(videoFile.getAbsolutePath())
                .showPortraitWarning(false)
                .defaultToFrontFacing(true)
                .audioDisabled(false)
                .maxAllowedFileSize(1024 * 1024 * 4)
                .allowChangeCamera(true)
                .videoEncodingBitRate(500000)
                .audioEncodingBitRate(128000)
                .videoFrameRate(30)
                .videoPreferredHeight(480)
                .qualityProfile(1)
                .allowRetry(true)
                .autoSubmit(false)
                .labelConfirm(R.string.mcam_use_video)
                .start(captureRequestId);

        // A failure or timeout also closes the camera activity through finishActivity.
        if (lock(obtainTimeout)) {
            if(result == null) {
                if (globalResultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(MediaToolkit.ERROR.VIDEO_UNAVAILABLE_ERROR);
                }
                ((AppCompatActivity) client).finishActivity(captureRequestId);
            } else {
                callback.onVideo(result);
            }
        } else {
            callback.onError(MediaToolkit.ERROR.TIMEOUT_ERROR);
            ((AppCompatActivity) client).finishActivity(captureRequestId);
        }
    }
}
