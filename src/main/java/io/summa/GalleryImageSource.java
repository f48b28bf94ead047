/*
 * Lets the user pick an image, downsamples it, turns it upright and hands back a JPEG copy.
 * obtainImage starts the system photo picker on API 33 and above, or an ACTION_GET_CONTENT chooser
 * below that, then waits on lock(obtainTimeout). onActivityResult passes the picked URI to
 * resizeImageIfBig, which opens the content three times: once for the dimensions, once to decode
 * with a power-of-two sample size, and once for the EXIF orientation. The bitmap is written as
 * JPEG quality 50 into result before unlock, and obtainImage then chooses onImage, onCancel or
 * onError.
 */
package io.summa;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Obtains an image file from media gallery using the system photo picker or
 * {@link Intent#ACTION_GET_CONTENT}.</p>
 *
 */
public class GalleryImageSource extends ContextualImageSource {

    private final String tag = getClass().getSimpleName();

    /**
     * -2 matches neither RESULT_OK nor RESULT_CANCELED, so a null result without a received code
     * is an error.
     */
    private int globalResultCode = -2; // no activity result received yet
    /**
     * Request code matched in onActivityResult and passed to finishActivity.
     */
    private final int pickRequestId = 2;
    private final int obtainTimeout = 300;

    private File result;

    /**
     * Longest side, in pixels, above which resizeImageIfBig decodes with a sample size above 1.
     */
    private static final int IMAGE_SIZE = 5000;

    @Override
    public void obtainImage(ImageCallback callback) {

        if (callback == null) {
            Log.d(tag,"Image" + "Callback can't be null.");
            return;
        }

        result = null;

        Intent pickIntent = null;

        // TIRAMISU is API 33, where MediaStore.ACTION_PICK_IMAGES opens the system photo picker
        // without a chooser.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pickIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            pickIntent.setType("image/*");
            ((AppCompatActivity) client).startActivityForResult(pickIntent, pickRequestId);
        } else {
            pickIntent = new Intent();
            pickIntent.setType("image/*");
            pickIntent.setAction(Intent.ACTION_GET_CONTENT);
            ((AppCompatActivity) client).startActivityForResult(Intent.createChooser(pickIntent, "Select Picture"), pickRequestId);
        }

        // lock returning false gives TIMEOUT_ERROR; a null result gives onCancel only for
        // RESULT_CANCELED.
        if (lock(obtainTimeout)) {
            if(result == null) {
                if (globalResultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel(MediaToolkit.CANCEL.IMAGE_SELECTED_CANCELED);
                } else {
                    callback.onError(MediaToolkit.ERROR.IMAGE_UNAVAILABLE_ERROR);
                }
                ((AppCompatActivity) client).finishActivity(pickRequestId);
            } else {
                callback.onImage(result);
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
            Log.v(tag,"Received activity result.");
            if (resultCode == Activity.RESULT_OK) {

                // Stays null when the intent has no URI, the content can't be read, or its bounds
                // can't be decoded; then no file is written and result stays null.
                Bitmap bitmap = null;
                if (data.getData() != null) {

                    try {
                        final ContentResolver re =
                                ((AppCompatActivity) client).getContentResolver();
                        bitmap = resizeImageIfBig(data.getData(), re);
                    } catch (IOException e) {
                        Log.e(tag, "Error: " + e);
                    }

                } else {
                    Log.e(tag, "Received null data.");
                }

                if (bitmap != null) {

                    File outbound = null;

                    try {
                        // The output file is typed as JPEG to match the bytes written.
                        outbound = client.createImageFile("jpg");

                        // try-with-resources closes the stream; a failed write sets outbound to
                        // null so result is not set.
                        try (FileOutputStream outStream = new FileOutputStream(outbound)) {
                            // compress reports a failed write by returning false, not by throwing.
                            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream)) {
                                throw new IOException("Writing the image failed");
                            }

                        } catch (Exception e) {
                            Log.e(tag, "Error: " + e);
                            outbound = null;
                        }
                    }catch(Exception e){
                        Log.e(tag, "Error: " + e);
                    }

                    // Recycled after the write whether it succeeded or not.
                    bitmap.recycle();
                    if (outbound != null) {
                        result = outbound;
                    }
                }
            }
            // Called for every result with pickRequestId, so obtainImage stops waiting even on
            // cancel or failure.
            unlock();
        }
    }

    /**
     * Decodes the image, sampled down when its longest side exceeds IMAGE_SIZE and rotated by its
     * EXIF orientation, and returns null when the dimensions can't be read. Each pass opens a new
     * stream because a decode consumes the one it reads.
     */
    private static Bitmap resizeImageIfBig(Uri imageUri, ContentResolver re) throws IOException {

        InputStream in = re.openInputStream(imageUri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are allocated.
        options.inJustDecodeBounds = true;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(in, null, options);
        if (in != null) {
            in.close();
        }
        // BitmapFactory leaves -1 in outWidth or outHeight when the stream is not a decodable
        // image.
        if (options.outWidth == -1 || options.outHeight == -1) {
            return null;
        }
        int imageSize = options.outHeight > options.outWidth ? options.outHeight : options.outWidth;
        // Example: 12000 x 9000 gives imageSize 12000 and ratio 2.4, so sample size 2 decodes 6000
        // x 4500; 6000 x 4000 gives ratio 1.2 and sample size 1, keeping full size.
        double ratio = (imageSize > IMAGE_SIZE) ? (imageSize / (double) IMAGE_SIZE) : 1.0;

        options = new BitmapFactory.Options();
        options.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        InputStream is = re.openInputStream(imageUri);
        Bitmap resizeBitmap = BitmapFactory.decodeStream(is, null, options);
        if (is != null) {
            is.close();
        }

        // A third stream is opened so ExifInterface reads the data from its start.
        InputStream rotationIS = re.openInputStream(imageUri);
        if (rotationIS != null) {
            int orientation;
            try {
                ExifInterface ei = new ExifInterface(rotationIS);
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            } finally {
                rotationIS.close();
            }

            Matrix matrix = new Matrix();
            // Only the three rotation values change the matrix; normal, flipped and transposed
            // orientations leave it identity and the bitmap as decoded.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
            }
            // resizeBitmap is null if the second decode failed, and then null is returned.
            if (!matrix.isIdentity() && resizeBitmap != null) {
                resizeBitmap = Bitmap.createBitmap(resizeBitmap, 0, 0, resizeBitmap.getWidth(), resizeBitmap.getHeight(), matrix, true);
            }
        }

        return resizeBitmap;
    }

    /**
     * Rounds ratio down to a whole number, then down to a power of two: ratio 5.0 gives 4, so a
     * 25000 px side decodes to 6250. A floor of 0, as for ratio 0.5, yields 1.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) return 1;
        else return k;
    }
}
