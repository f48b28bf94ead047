/*
 * Host contract: creates output files for images, named files and videos, and receives the
 * toolkit.
 */
package io.summa;

import java.io.File;
import java.io.IOException;

public interface MediaToolkitActivity {
    File createImageFile(String extension) throws IOException;

    File createFile(String fileName, String extension) throws IOException;

    File createVideoFile() throws IOException;

    void setToolkit(MediaToolkit toolkit);
}
