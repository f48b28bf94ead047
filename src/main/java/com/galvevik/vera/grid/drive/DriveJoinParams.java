/*
 * Passes the API version to CommonJoinParams and adds nothing of its own.
 */
package com.galvevik.vera.grid.drive;

import com.galvevik.vera.grid.base.CommonJoinParams;

public class DriveJoinParams extends CommonJoinParams {

    public DriveJoinParams(String apiVersion) {
        super(apiVersion);
    }
}
