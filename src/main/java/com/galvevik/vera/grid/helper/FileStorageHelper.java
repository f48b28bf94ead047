/*
 * Stores files under a root directory, chosen at construction from a stored preference: either the
 * app's internal files directory or its external files directory. Each file goes into an Audio,
 * Image, Video or File subdirectory, picked by the top-level part of the MIME type that its
 * extension maps to. Two lookup tables are filled once in the constructor, one from extension to
 * MIME type and one from MIME type to extensions. createFile, getFile and fileExists all pass
 * through getFilePath, then getSubdirectoryName, then getMimeType, then resolveExtension, and
 * finally the table. Directories are created on demand along that path. Most I/O failures are
 * logged and turned into false, null or 0 instead of being thrown.
 */
package com.galvevik.vera.grid.helper;

import android.content.Context;
import android.util.Log;

import com.galvevik.vera.utils.common.preferences.DataStoreManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class FileStorageHelper {

    public static final String TAG = "FileStorageHelper";

    public static final String DIR_AUDIO = "Audio";
    public static final String DIR_IMAGE = "Image";
    public static final String DIR_VIDEO = "Video";
    public static final String DIR_FILES = "File";

    private final Context mContext;
    /**
     * Stays null when external storage is selected but the context reports no external files
     * directory. setRootDirectory can replace it later.
     */
    private Path rootDirectory;

    /**
     * Several extensions can share one MIME type, for example jpg, jpeg and jpe all map to
     * image/jpeg. Keys are lowercase because resolveExtension lowercases before lookup.
     */
    private final Map<String, String> mExtensionToMimeTypeMap = new HashMap<>();
    /**
     * This table is not the exact inverse of the extension table. It also holds alias MIME types
     * such as audio/wav and text/x-vcard, which no extension maps to. The first array element is
     * the preferred extension used by createFileName.
     */
    private final Map<String, String[]> mExtensionFromMimeTypeMap = new HashMap<>();

    public FileStorageHelper(Context context) {
        mContext = context;
        // The preference is read synchronously in the constructor and defaults to false, so
        // external storage is used unless internal storage was chosen.
        if (isInternalMemoryInUse()) {
            rootDirectory = Paths.get(context.getFilesDir().getAbsolutePath());
        } else {
            // The external directory is asked for twice. If it is unavailable, rootDirectory stays
            // unset rather than falling back to internal storage.
            if (context != null && context.getExternalFilesDir(null) != null)
                rootDirectory = Paths.get(Objects.requireNonNull(context.getExternalFilesDir(null)).getAbsolutePath());
        }
        // Both tables must be filled before any lookup, which is why this happens here rather than
        // lazily.
        populateMapOfSupportedTypes();
    }

    // MapTypes utils
    private String getMimeTypeFromExtension(String ext) {
        // Matching is exact and case-sensitive. Callers that go through getMimeType are safe
        // because resolveExtension has already lowercased the extension. An unknown extension is
        // logged and yields null.
        if (mExtensionToMimeTypeMap.containsKey(ext)) {
            return mExtensionToMimeTypeMap.get(ext);
        } else {
            Log.e(TAG, "getMimeTypeFromExtension() called with: ext = [" + ext + "]" + " - extension not supported!");
            return null;
        }
    }

    /**
     * Matching is exact with no case folding, so "IMAGE/PNG" is not found while "image/png" is. An
     * unknown type is logged and yields null.
     */
    private String[] getExtensionFromMimeType(String mimeType) {
        if (mExtensionFromMimeTypeMap.containsKey(mimeType)) {
            return mExtensionFromMimeTypeMap.get(mimeType);
        } else {
            Log.e(TAG, "getMimeTypeFromExtension() called with: mimeType = [" + mimeType + "]" + " - mimetype not supported!");
            return null;
        }
    }

    /**
     * To support a new type in both directions, it must be added to both tables. The extension key
     * must be lowercase, and the preferred extension must come first in the reverse array.
     */
    private void populateMapOfSupportedTypes() {

        mExtensionToMimeTypeMap.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        mExtensionToMimeTypeMap.put("ppt", "application/vnd.ms-powerpoint");
        mExtensionToMimeTypeMap.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        mExtensionToMimeTypeMap.put("xls", "application/vnd.ms-excel");
        mExtensionToMimeTypeMap.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        mExtensionToMimeTypeMap.put("odt", "application/vnd.oasis.opendocument.text");
        mExtensionToMimeTypeMap.put("rar", "application/vnd.rar");
        mExtensionToMimeTypeMap.put("pkg", "application/vnd.apple.installer+xml");
        mExtensionToMimeTypeMap.put("asf", "application/vnd.ms-asf");
        mExtensionToMimeTypeMap.put("swf", "application/vnd.adobe.flash.movie");

        mExtensionToMimeTypeMap.put("doc", "application/msword");
        mExtensionToMimeTypeMap.put("pdf", "application/pdf");
        mExtensionToMimeTypeMap.put("rtf", "application/rtf");
        mExtensionToMimeTypeMap.put("tex", "application/x-tex");
        mExtensionToMimeTypeMap.put("zip", "application/zip");
        mExtensionToMimeTypeMap.put("ai", "application/postscript");
        mExtensionToMimeTypeMap.put("eps", "application/postscript");
        mExtensionToMimeTypeMap.put("ps", "application/postscript");
        mExtensionToMimeTypeMap.put("rss", "application/rss+xml");
        mExtensionToMimeTypeMap.put("sql", "application/sql");
        mExtensionToMimeTypeMap.put("txt", "text/plain");
        mExtensionToMimeTypeMap.put("log", "text/plain");
        mExtensionToMimeTypeMap.put("csv", "text/csv");
        mExtensionToMimeTypeMap.put("xml", "text/xml");
        mExtensionToMimeTypeMap.put("vcf", "text/vcard");
        mExtensionToMimeTypeMap.put("css", "text/css");


        mExtensionToMimeTypeMap.put("aif", "audio/x-aiff");
        mExtensionToMimeTypeMap.put("m4a", "audio/mp4");
        mExtensionToMimeTypeMap.put("mp3", "audio/mpeg");
        mExtensionToMimeTypeMap.put("wav", "audio/x-wav");
        mExtensionToMimeTypeMap.put("wma", "audio/x-ms-wma");

        mExtensionToMimeTypeMap.put("avi", "video/x-msvideo");
        mExtensionToMimeTypeMap.put("flv", "video/x-flv");
        mExtensionToMimeTypeMap.put("mov", "video/quicktime");
        mExtensionToMimeTypeMap.put("m4v", "video/mp4");
        mExtensionToMimeTypeMap.put("mp4", "video/mp4");
        mExtensionToMimeTypeMap.put("mpg", "video/mpeg");
        mExtensionToMimeTypeMap.put("wmv", "video/x-ms-wmv");

        mExtensionToMimeTypeMap.put("psd", "image/vnd.adobe.photoshop");
        mExtensionToMimeTypeMap.put("bmp", "image/bmp");
        mExtensionToMimeTypeMap.put("gif", "image/gif");
        mExtensionToMimeTypeMap.put("png", "image/png");
        mExtensionToMimeTypeMap.put("jpg", "image/jpeg");
        mExtensionToMimeTypeMap.put("jpeg", "image/jpeg");
        mExtensionToMimeTypeMap.put("jpe", "image/jpeg");
        mExtensionToMimeTypeMap.put("tiff", "image/tiff");
        mExtensionToMimeTypeMap.put("tif", "image/tiff");
        mExtensionToMimeTypeMap.put("svg", "image/svg+xml");

        mExtensionToMimeTypeMap.put("otf", "font/otf");
        mExtensionToMimeTypeMap.put("ttf", "font/ttf");

        // Array order matters: createFileName appends element 0, so image/jpeg becomes "jpg" and
        // application/postscript becomes "ai".
        mExtensionFromMimeTypeMap.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", new String[]{"docx"});
        mExtensionFromMimeTypeMap.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", new String[]{"pptx"});
        mExtensionFromMimeTypeMap.put("application/vnd.ms-powerpoint", new String[]{"ppt"});
        mExtensionFromMimeTypeMap.put("application/vnd.ms-excel", new String[]{"xls"});
        mExtensionFromMimeTypeMap.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", new String[]{"xlsx"});
        mExtensionFromMimeTypeMap.put("application/vnd.oasis.opendocument.text", new String[]{"odt"});
        mExtensionFromMimeTypeMap.put("application/vnd.rar", new String[]{"rar"});
        mExtensionFromMimeTypeMap.put("application/rar", new String[]{"rar"});
        mExtensionFromMimeTypeMap.put("application/vnd.apple.installer+xml", new String[]{"pkg"});
        mExtensionFromMimeTypeMap.put("application/vnd.ms-asf", new String[]{"asf"});
        mExtensionFromMimeTypeMap.put("application/vnd.adobe.flash.movie", new String[]{"swf"});
        mExtensionFromMimeTypeMap.put("application/x-shockwave-flash", new String[]{"swf"});

        mExtensionFromMimeTypeMap.put("application/msword", new String[]{"doc"});
        mExtensionFromMimeTypeMap.put("application/pdf", new String[]{"pdf"});
        mExtensionFromMimeTypeMap.put("application/rtf", new String[]{"rtf"});
        mExtensionFromMimeTypeMap.put("application/x-tex", new String[]{"tex"});
        mExtensionFromMimeTypeMap.put("application/zip", new String[]{"zip"});
        mExtensionFromMimeTypeMap.put("application/postscript", new String[]{"ai", "eps", "ps"});
        mExtensionFromMimeTypeMap.put("application/rss+xml", new String[]{"rss"});
        mExtensionFromMimeTypeMap.put("application/sql", new String[]{"sql"});
        mExtensionFromMimeTypeMap.put("text/plain", new String[]{"txt", "log"});

        mExtensionFromMimeTypeMap.put("text/x-tex", new String[]{"tex"});
        mExtensionFromMimeTypeMap.put("text/csv", new String[]{"csv"});
        mExtensionFromMimeTypeMap.put("text/xml", new String[]{"xml"});
        mExtensionFromMimeTypeMap.put("text/vcard", new String[]{"vcf"});
        mExtensionFromMimeTypeMap.put("text/x-vcard", new String[]{"vcf"});
        mExtensionFromMimeTypeMap.put("text/css", new String[]{"css"});

        mExtensionFromMimeTypeMap.put("audio/x-aiff", new String[]{"aif"});
        mExtensionFromMimeTypeMap.put("audio/mp4", new String[]{"m4a"});
        mExtensionFromMimeTypeMap.put("audio/x-m4a", new String[]{"m4a"});
        mExtensionFromMimeTypeMap.put("audio/mpeg", new String[]{"mp3"});
        mExtensionFromMimeTypeMap.put("audio/x-wav", new String[]{"wav"});
        mExtensionFromMimeTypeMap.put("audio/wav", new String[]{"wav"});
        mExtensionFromMimeTypeMap.put("audio/x-ms-wma", new String[]{"wma"});

        mExtensionFromMimeTypeMap.put("video/x-msvideo", new String[]{"avi"});
        mExtensionFromMimeTypeMap.put("video/x-flv", new String[]{"flv"});
        mExtensionFromMimeTypeMap.put("video/quicktime", new String[]{"mov"});
        mExtensionFromMimeTypeMap.put("video/mp4", new String[]{"mp4", "mp4"});
        mExtensionFromMimeTypeMap.put("video/m4v", new String[]{"m4v", "m4v"});
        mExtensionFromMimeTypeMap.put("video/mpeg", new String[]{"mpg"});
        mExtensionFromMimeTypeMap.put("video/x-ms-wmv", new String[]{"wmv"});
        mExtensionFromMimeTypeMap.put("video/x-ms-asf", new String[]{"asf"});

        mExtensionFromMimeTypeMap.put("image/vnd.adobe.photoshop", new String[]{"psd"});
        mExtensionFromMimeTypeMap.put("image/bmp", new String[]{"bmp"});
        mExtensionFromMimeTypeMap.put("image/gif", new String[]{"gif"});
        mExtensionFromMimeTypeMap.put("image/png", new String[]{"png"});
        mExtensionFromMimeTypeMap.put("image/jpeg", new String[]{"jpg", "jpeg", "jpe"});
        mExtensionFromMimeTypeMap.put("image/tiff", new String[]{"tiff", "tiff"});
        mExtensionFromMimeTypeMap.put("image/svg+xml", new String[]{"svg"});

        mExtensionFromMimeTypeMap.put("font/otf", new String[]{"otf"});
        mExtensionFromMimeTypeMap.put("application/font-sfnt", new String[]{"otf"});
        mExtensionFromMimeTypeMap.put("font/ttf", new String[]{"ttf"});
        mExtensionFromMimeTypeMap.put("application/x-font-truetype", new String[]{"ttf"});
    }

    // Files

    public String getRootDirectory() {
        // The root is created on first request together with any missing parents. If creation
        // fails, this is only logged and the path string is still returned.
        if (!Files.exists(rootDirectory)) {
            try {
                Files.createDirectories(rootDirectory);
            } catch (IOException e) {
                Log.d(TAG, Objects.requireNonNull(e.getMessage()));
            }
        }
        return rootDirectory.toString();
    }

    /**
     * Resolves the name under the root and creates it if missing. On failure the path is still
     * returned, so the error shows up later when a write into it fails.
     */
    private String getSubdirectory(String subdirName) {
        Path subdirectory = rootDirectory.resolve(subdirName);
        if (!Files.exists(subdirectory)) {
            try {
                Files.createDirectories(subdirectory);
            } catch (IOException e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
        }
        return subdirectory.toString();
    }

    /**
     * The new root is not created here. It is created on demand by getRootDirectory, and its
     * subdirectories by the path methods.
     */
    public void setRootDirectory(Path rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    /**
     * The target subdirectory comes from the file's extension, so "Photo.PNG" is written to
     * Image/Photo.PNG. Files.write with no options creates the file or truncates an existing one.
     * An IOException yields false.
     */
    public boolean createFile(String filename, byte[] data) throws IllegalArgumentException {
        try {
            Files.write(Paths.get(getFilePath(filename)), data);
            return true;
        } catch (IOException e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            return false;
        }
    }

    /**
     * Building the path creates the type subdirectory as a side effect, even when only looking a
     * file up.
     */
    public File getFile(String filename) {
        return Paths.get(getFilePath(filename)).toFile();
    }

    /**
     * This has the same subdirectory-creating side effect as getFile. It returns false when the
     * file is absent.
     */
    public boolean fileExists(String filename) {
        return Files.exists(Paths.get(getFilePath(filename)));
    }

    /**
     * The file name is appended exactly as given, keeping its case and any query part. For
     * example, "clip.mp4" becomes root/Video/clip.mp4, and "a.jpg?x=1" becomes
     * root/Image/a.jpg?x=1.
     */
    private String getFilePath(String filename) throws IllegalArgumentException {
        return getSubdirectory(getSubdirectoryName(filename)) + File.separator + filename;
    }

    /**
     * Returns null in two cases: when the name has no extension, and when the extension is not in
     * the table. The second case is logged by the lookup.
     */
    public String getMimeType(String file) {
        String extension = resolveExtension(file);
        if (extension == null) {
            Log.e(TAG, "getMimeType() called with: file:" + file + " is malformed, it requires a file extension.");
            return null;
        } else {
            return getMimeTypeFromExtension(extension);
        }
    }

    /**
     * Expects a full path, not a bare file name, since it skips the subdirectory logic. A missing
     * or unreadable file gives 0, the same result as an empty file.
     */
    public long getFileSize(String filepath) {
        try {
            Path path = Paths.get(filepath);
            if (Files.exists(path)) {
                return Files.size(path);
            }
        } catch (IOException e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        return 0L;
    }

    /**
     * Top-level media types that getSubdirectoryName compares against the part before the slash.
     */
    public static class Mime {

        public static final String IMAGE = "image";
        public static final String VIDEO = "video";
        public static final String AUDIO = "audio";

    }

    /**
     * Names with no extension or an unsupported extension fall back to the File directory.
     */
    public String getSubdirectoryName(String file) throws IllegalArgumentException {
        String mimeType = getMimeType(file);
        if (mimeType == null) {
            return DIR_FILES;
        }
        // On Android the separator is "/", so "audio/mpeg" splits into "audio" and "mpeg".
        String[] parts = mimeType.split(File.separator);
        // Any other part count, or a top-level type other than audio, image or video, goes to
        // File. For example, "font/ttf" and "application/pdf" both land in File.
        if (parts.length == 2) {
            switch (parts[0]) {
                case Mime.AUDIO:
                    return DIR_AUDIO;
                case Mime.IMAGE:
                    return DIR_IMAGE;
                case Mime.VIDEO:
                    return DIR_VIDEO;
                default:
                    return DIR_FILES;
            }
        }
        return DIR_FILES;
    }

    /**
     * Returns the table's array, which is null for an unsupported MIME type.
     */
    public String[] getExtension(String mimeType) {
        return getExtensionFromMimeType(mimeType);
    }

    public String createFileName(String fileName, String mimeType) {
        // For example, ("voicemail", "audio/x-wav") becomes "voicemail.wav". An unknown MIME type
        // leaves the name without an extension.
        return getExtension(mimeType) != null ? fileName + "." + getExtension(mimeType)[0] : fileName;
    }

    public String resolveExtension(String file) {
        String extension = file;
        if (extension.contains("?")) {
            extension = extension.substring(0, file.indexOf("?"));
        }
        // A name with no dot anywhere has no extension, and null is returned.
        if (extension.lastIndexOf(".") == -1) {
            return null;
        }
        extension = extension.substring(extension.lastIndexOf(".") + 1);
        // Drops percent-encoded trailing text, so "clip.mp4%20copy" gives "mp4".
        if (extension.contains(("%"))) {
            extension = extension.substring(0, extension.indexOf("%"));
        }
        if (extension.contains("/")) {
            extension = extension.substring(0, extension.indexOf("/"));
        }
        return extension.toLowerCase();
    }

    /**
     * HashMap.keySet returns a live view, so removing entries through it changes the lookup table.
     */
    public Set<String> getSupportedFileTypes() {
        return mExtensionToMimeTypeMap.keySet();
    }

    public Set<String> getSupportedMimeTypes() {
        return mExtensionFromMimeTypeMap.keySet();
    }

    /**
     * The key and its false default must match whatever writes this preference. A stored true
     * selects the internal files directory.
     */
    private boolean isInternalMemoryInUse() {
        return DataStoreManager.getBooleanSync("use_internal_memory_key", false);
    }

    private void setInternalMemoryInUse(boolean isInUse) {
        DataStoreManager.putBooleanSync("use_internal_memory_key", isInUse);
    }

    public String getFileName(String srcName) {
        return srcName;
    }

}
