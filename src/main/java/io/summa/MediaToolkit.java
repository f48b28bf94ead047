/*
 * A host activity configures this object builder-style and then asks it for an image, a video or a
 * file. Each obtain method hands the work to an executor from TaskExecutor, attaches the client to
 * the chosen source there, and wraps the caller's callback so that null results become errors.
 * Images can then pass through ImageCrop and a downscale to maxWidth, and intermediate files are
 * deleted along the way. Sources wait for activity results, which the host must route into
 * onActivityResult; it forwards them to every configured source and to the cropper.
 */
package io.summa;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

public class MediaToolkit extends Lockable {

    /**
     * Static, so authority() changes it for every instance in the process.
     */
    public static String FILE_PROVIDER_AUTHORITY = "io.summa.image.provider";
    private final String tag;
    private final MediaToolkitActivity client;
    private final Executor executor;
    private ContextualImageSource source;
    private ContextualVideoSource videoSource;
    private ContextualFileSource fileSource;
    private ImageCrop imageCrop;
    /**
     * 0, the default, or any negative value turns resizing off in handleImageResize.
     */
    private int maxWidth;
    private boolean crop;
    /**
     * Passed only to the video and file sources; the image source never receives it.
     */
    private Set<String> supportedFileTypes;

    /**
     * Registers itself with the client and uses CameraImageSource for images by default.
     * videoSource and fileSource stay null until set, and obtainVideo and obtainFile dereference
     * them without a check.
     */
    public MediaToolkit(MediaToolkitActivity client) {
        this.client = client;
        client.setToolkit(this);
        source = new CameraImageSource();
        imageCrop = new ImageCrop();
        tag = getClass().getSimpleName();
        supportedFileTypes = new HashSet<>();
        executor = TaskExecutor.getNewInstance(1);
    }

    public MediaToolkit source(ContextualImageSource source) {
        this.source = source;
        return this;
    }

    public enum ERROR {
        TIMEOUT_ERROR,
        CROPPING_ERROR,
        IMAGE_UNAVAILABLE_ERROR,
        VIDEO_UNAVAILABLE_ERROR,
        AUDIO_UNAVAILABLE_ERROR,
        FILE_UNAVAILABLE_ERROR,
        UNKNOWN_ERROR
    }

    public enum CANCEL {
        CROP_ACTION_CANCELED,
        IMAGE_SELECTED_CANCELED
    }

    public MediaToolkit authority(String authority) {
        FILE_PROVIDER_AUTHORITY = authority;
        return this;
    }

    public MediaToolkit videoSource(ContextualVideoSource videoSource) {
        this.videoSource = videoSource;
        return this;
    }

    public MediaToolkit fileSource(ContextualFileSource fileSource) {
        this.fileSource = fileSource;
        return this;
    }


    public MediaToolkit maxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public MediaToolkit crop(boolean crop) {
        this.crop = crop;
        return this;
    }

    /**
     * The set is stored as given, not copied here.
     */
    public MediaToolkit supportedFileTypes(Set<String> supportedFileTypes){
        this.supportedFileTypes = supportedFileTypes;
        return this;
    }


    public void obtainImage(final ImageCallback callback) {
        if (callback == null){
            Log.d(tag, "ImageCallback can't be null.");
            return;
        }
        // Running the chain on the executor keeps the waits inside sources and ImageCrop off the
        // calling thread. If that were the main thread, it is also the thread that delivers
        // onActivityResult.
        executor.execute(new Runnable() {
            @Override
            public void run(){
                source.attachClient(client);
                imageCrop.attachClient(client);
                source.obtainImage(new ImageCallback() {
                    @Override
                    public void onImage(final File image) {
                        // A null image is only logged; the caller's callback gets no call in this
                        // case.
                        if (image == null) {
                            Log.e(tag, "Image is null [1].");
                            return;
                        }
                        Log.v(tag, "Image: " + image.getAbsolutePath());

                        // With cropping on, the original is deleted once the crop succeeds or
                        // fails, and the cropped file, not the original, is resized. A cancel
                        // passes through without deleting the original here.
                        if (crop) {
                            try {
                                imageCrop.crop(image, new ImageCallback() {
                                    @Override
                                    public void onImage(File croppedImage) {
                                        delete(image);
                                        File resultImage = handleImageResize(croppedImage);
                                        if (resultImage != null) {
                                            callback.onImage(resultImage);
                                        } else {
                                            Log.e(tag, "Image is null [3].");
                                            callback.onError(ERROR.IMAGE_UNAVAILABLE_ERROR);
                                        }
                                    }

                                    @Override
                                    public void onError(ERROR error) {
                                        delete(image);
                                        callback.onError(error);
                                    }

                                    @Override
                                    public void onCancel(CANCEL reason) {
                                        callback.onCancel(reason);
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(tag, "Error cropping the image: " + e);
                                callback.onError(ERROR.CROPPING_ERROR);
                            }
                            return;
                        }

                        File result = handleImageResize(image);

                        if (result != null) {
                            callback.onImage(result);
                        } else {
                            Log.e(tag, "Image is null [2].");
                            callback.onError(ERROR.IMAGE_UNAVAILABLE_ERROR);
                        }

                    }

                    @Override
                    public void onCancel(CANCEL reason) {
                        callback.onCancel(reason);
                    }

                    @Override
                    public void onError(ERROR error) {
                        callback.onError(error);
                    }
                });
            }
        });
    }


    public void obtainVideo(final VideoCallback callback) {
        if (callback == null){
            Log.d(tag, "VideoCallback can't be null.");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run(){
                // The client and the file types are set on every call, so a source swapped in with
                // videoSource() takes effect on the next request.
                videoSource.attachClient(client);
                videoSource.setSupportedFileTypes(supportedFileTypes);
                videoSource.obtainVideo(new VideoCallback() {
                    @Override
                    public void onVideo(File video) {
                        // A null video from the source becomes VIDEO_UNAVAILABLE_ERROR. Cancel and
                        // errors pass straight through.
                        if (video != null) {
                            Log.v(tag, "Video: " + video.getAbsolutePath());
                            callback.onVideo(video);
                        } else {
                            Log.e(tag, "Video is null.");
                            callback.onError(ERROR.VIDEO_UNAVAILABLE_ERROR);
                        }
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onError(ERROR error) {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    public void obtainFile(final FileCallback callback) {
        if (callback == null){
            Log.d(tag, "FileCallback can't be null.");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run(){
                fileSource.attachClient(client);
                fileSource.setSupportedFileTypes(supportedFileTypes);
                fileSource.obtainFile(new FileCallback() {

                    @Override
                    public void onFile(File file) {
                        // As with video, a null file becomes FILE_UNAVAILABLE_ERROR.
                        if (file != null) {
                            Log.v(tag, "File: " + file.getAbsolutePath());
                            callback.onFile(file);
                        } else {
                            Log.e(tag, "File is null.");
                            callback.onError(ERROR.FILE_UNAVAILABLE_ERROR);
                        }
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onError(ERROR error) {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    /**
     * Example with maxWidth 800: a 1200-pixel-wide image is resized and the original deleted,
     * returning the new file, or null if writing failed. A 600-pixel-wide image, or one whose
     * bounds can't be read (width -1), is returned unchanged.
     */
    private File handleImageResize(File image) {
        int imageWidth = getWidth(image);
        Log.v(tag, "Image width: " + imageWidth);
        if (maxWidth > 0 && maxWidth < imageWidth) {
            File result = resize(image);
            delete(image);
            return result;
        } else {
            return image;
        }
    }

    /**
     * Each handler checks the request code itself, so forwarding every result to all of them is
     * how each finds its own reply.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent image) {
        if (source != null) {
            source.onActivityResult(requestCode, resultCode, image);
        }
        if (imageCrop != null) {
            imageCrop.onActivityResult(requestCode, resultCode, image);
        }
        if (videoSource != null) {
            videoSource.onActivityResult(requestCode, resultCode, image);
        }
        if (fileSource != null) {
            fileSource.onActivityResult(requestCode, resultCode, image);
        }
    }

    /**
     * Reads only the header bounds without allocating pixels. outWidth is -1 when the file can't
     * be decoded.
     */
    private int getWidth(File file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        return opts.outWidth;
    }

    private File resize(File image) {
        // Decodes the full bitmap; both it and the scaled copy are recycled before returning.
        Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), new BitmapFactory.Options());
        int resizedWidth = bitmap.getWidth();
        int resizedHeight = bitmap.getHeight();

        int originalWidth = resizedWidth;
        int originalHeight = resizedHeight;

        // Keep the aspect ratio while scaling down to maxWidth
        int newWidth = maxWidth;
        // Example: 1200x900 with maxWidth 800 gives newHeight round(800 * 0.75) = 600, and both
        // scale factors are 800/1200 ≈ 0.667.
        int newHeight = Math.round(newWidth * (originalHeight / (float) originalWidth));

        float scaleX = newWidth / (float) originalWidth;
        float scaleY = newHeight / (float) originalHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, resizedWidth, resizedHeight, matrix, false);

        FileOutputStream out = null;
        File file = null;
        try {
            // Keeps the input's extension. PNG input is written as PNG, anything else as JPEG at quality 50.
            String extension = getMimeType((AppCompatActivity) client, Uri.fromFile(image));
            file = client.createImageFile(extension);
            out = new FileOutputStream(file);
            // compress reports a failed write by returning false, not by throwing.
            if (!scaledBitmap.compress("png".equalsIgnoreCase(extension) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 50, out)) {
                throw new IOException("Writing the resized image failed");
            }
        } catch (Exception e) {
            Log.e(tag, "Error: " + e);
            // A partly written output is removed and null is returned. handleImageResize still
            // deletes the original, and its callers turn the null into IMAGE_UNAVAILABLE_ERROR.
            if (file != null) {
                delete(file);
            }
            file = null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(tag, "resize: ", e);
            }
        }

        // Frees pixel memory for both bitmaps. file is null if creating or writing it failed.
        bitmap.recycle();
        scaledBitmap.recycle();

        return file;
    }

    /**
     * Returns a file extension, not a MIME type. For content URIs it maps the resolver's MIME type
     * to an extension; otherwise it takes the extension from the path, so photo.png gives png.
     */
    public String getMimeType(Context context, Uri uri) {
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(uri));
        } else {
            return MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }
    }

    /**
     * Never throws for a missing file; each outcome is only logged.
     */
    private void delete(File file) {
        if (file.exists()) {
            if (file.delete()) {
                Log.d(tag, "File removal ok: " + file.getAbsolutePath());
            } else {
                Log.w(tag, "File removal failed: " + file.getAbsolutePath());
            }
        } else {
            Log.v(tag, "File removal ignore: " + file.getAbsolutePath());
        }
    }
}
