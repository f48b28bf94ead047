/*
 * Runs the in-app crop screen on an image file and waits for its answer. crop is called on
 * MediaToolkit's worker thread; it launches MediaToolkitCropImageActivity with request code 2 and
 * waits in lock. onActivityResult, reached through MediaToolkit's forwarding, stores the exported
 * file and calls unlock. The two methods share result and globalResultCode.
 */
package io.summa;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

class ImageCrop extends Contextual {

    private final int cropRequestId = 2;
    private final int cropTimeout = 300;
    private final String tag = getClass().getSimpleName();
    private File result;
    private int globalResultCode = -2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == cropRequestId) {
            Log.v(tag, "Received activity result.");
            globalResultCode = resultCode;

            if (resultCode == Activity.RESULT_OK) {
                String exportPath = data.getStringExtra(MediaToolkitCropImageActivity.EXPORT_PATH);
                if (!TextUtils.isEmpty(exportPath)) {
                    result = new File(exportPath);
                }
            }
            unlock();
        }
    }

    void crop(File image, ImageCallback callback) throws IOException {
        result = null;
        // Both are cleared so that a previous crop's file or result code can't be read as this
        // one's.
        globalResultCode = -2;
        Intent cropIntent = new Intent((AppCompatActivity) client, MediaToolkitCropImageActivity.class);
        cropIntent.putExtra(MediaToolkitCropImageActivity.PATH, image.getAbsolutePath());
        // The export file is typed as JPEG, the format the crop screen writes.
        cropIntent.putExtra(MediaToolkitCropImageActivity.EXPORT_PATH, client.createImageFile("jpg"));
        // Tells the crop screen to delete the source image once a crop completes.
        cropIntent.putExtra(MediaToolkitCropImageActivity.IS_TEMPORARY, true);
        ((AppCompatActivity) client).startActivityForResult(cropIntent, cropRequestId);

        // False means the wait ran out before onActivityResult called unlock.
        boolean requestedResult = lock(cropTimeout);
        if (result == null) {
            if (globalResultCode == Activity.RESULT_CANCELED) {
                callback.onCancel(MediaToolkit.CANCEL.CROP_ACTION_CANCELED);
            } else {
                // A finished crop with no file, such as the crop screen's result code 3, gives
                // IMAGE_UNAVAILABLE_ERROR. An expired wait gives TIMEOUT_ERROR.
                callback.onError(requestedResult ? MediaToolkit.ERROR.IMAGE_UNAVAILABLE_ERROR : MediaToolkit.ERROR.TIMEOUT_ERROR);
            }
            ((AppCompatActivity) client).finishActivity(cropRequestId);
            return;
        }
        // A file can exist while requestedResult is false, when the result lands just after the
        // wait expired. That case is reported as TIMEOUT_ERROR.
        if (requestedResult && globalResultCode == Activity.RESULT_OK) {
            callback.onImage(result);
        } else if (globalResultCode == Activity.RESULT_CANCELED) {
            callback.onCancel(MediaToolkit.CANCEL.CROP_ACTION_CANCELED);
        } else {
            callback.onError(MediaToolkit.ERROR.TIMEOUT_ERROR);
        }
    }
}
