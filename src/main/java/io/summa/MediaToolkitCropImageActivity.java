/*
 * A full-screen square cropper built on CanHub's CropImageView. onCreate reads the source and
 * export paths from the intent, loads the image, and wires the cancel, rotate and crop buttons.
 * When the view reports a finished crop, the bitmap is written as JPEG to the export path on a
 * background executor. The activity then finishes with RESULT_OK and that path. It finishes with
 * RESULT_CANCELED on a crop error, and with result code 3 when parameters are missing or writing
 * fails.
 */
package io.summa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.canhub.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

import io.summa.image.R;

public class MediaToolkitCropImageActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String EXPORT_PATH = "export_path";
    public static final String IS_TEMPORARY = "isTemp";
    public static final String PATH = "path";
    /**
     * This is a result code, not a request code. ImageCrop treats it as neither success nor cancel
     * and reports IMAGE_UNAVAILABLE_ERROR.
     */
    public static final int REQUEST_CODE_CROP_ERROR = 3;
    private final String TAG = getClass().getSimpleName();
    private final Executor executor = TaskExecutor.getNewInstance(1);
    private CropImageView mCropImageView;
    private String path;
    private boolean temporary;
    private String exportPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        path = getIntent().getStringExtra(PATH);
        exportPath = getIntent().getStringExtra(EXPORT_PATH);

        // Both extras are required: without them there is nothing to load, or nowhere to write.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(exportPath)) {
            Log.e(TAG, "Missing crop params. path=" + path + ", exportPath=" + exportPath);
            setResult(REQUEST_CODE_CROP_ERROR);
            finish();
            return;
        }

        Log.v(TAG, String.format("Params:\n[ %s ]\n[ %s ]", path, exportPath));
        temporary = getIntent().getBooleanExtra(IS_TEMPORARY, false);
        mCropImageView = findViewById(R.id.cropImageView);
        // The aspect ratio is fixed at 1:1, so every crop is square.
        mCropImageView.setFixedAspectRatio(true);
        mCropImageView.setAutoZoomEnabled(true);
        mCropImageView.setAspectRatio(1, 1);
        mCropImageView.setOnCropImageCompleteListener((view, result) -> {
            // The temporary source is deleted before the error check, so it is gone even when the
            // crop failed.
            if (temporary) {
                File temp = new File(path);
                if (!temp.delete()) {
                    Log.e(TAG, "Couldn't delete file: " + temp.getAbsolutePath());
                }
            }
            if (result.getError() != null) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                // Compressing and writing run on the executor, off the UI thread, and setResult
                // and finish are called from there.
                executor.execute(() -> {
                    FileOutputStream fout = null;
                    try {
                        Bitmap croppedBitmap = result.getBitmap();
                        if (croppedBitmap != null) {
                            fout = new FileOutputStream(exportPath);
                            // Always JPEG at quality 100, whatever extension the export file has.
                            // compress reports a failed write by returning false, not by throwing.
                            if (!croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout)) {
                                throw new IOException("Writing the crop failed");
                            }
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(EXPORT_PATH, exportPath);
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        } else {
                            Log.e(TAG, "Crop result bitmap is null");
                            setResult(REQUEST_CODE_CROP_ERROR);
                            finish();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "error: ", e);
                        setResult(REQUEST_CODE_CROP_ERROR);
                        finish();
                    } finally {
                        // Closes the stream whenever it was opened, including after a failed
                        // compress.
                        if (fout != null) {
                            try {
                                fout.flush();
                                fout.close();
                            } catch (IOException e) {
                                Log.e(TAG, "Error: ", e);
                            }
                        }
                    }
                });
            }
        });


        findViewById(R.id.btnCancelCrop).setOnClickListener(this);
        findViewById(R.id.ivRotate).setOnClickListener(this);
        findViewById(R.id.btnCrop).setOnClickListener(this);

        Uri uri = Uri.fromFile(new File(path));
        mCropImageView.setImageUriAsync(uri);
    }
    @Override
    public void onBackPressed() {
        // Back navigation reports RESULT_CANCELED, which ImageCrop turns into
        // CROP_ACTION_CANCELED.
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnCancelCrop) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (id == R.id.ivRotate) {
            // Each tap turns the image a further 90 degrees.
            mCropImageView.rotateImage(90);
        } else if (id == R.id.btnCrop) {
            mCropImageView.getCroppedImage();
        }

    }
}
