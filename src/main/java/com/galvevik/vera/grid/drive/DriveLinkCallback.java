/*
 * Delivers a requested DriveLinkResponse on success, or a GridError on failure.
 */
package com.galvevik.vera.grid.drive;

import com.galvevik.vera.grid.error.GridError;

public interface DriveLinkCallback {

    void onSuccess(DriveLinkResponse driveLink);

    void onError(GridError error);
}
