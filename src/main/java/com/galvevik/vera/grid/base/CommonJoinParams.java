package com.galvevik.vera.grid.base;

/**
 * Base query params for most of the common channels.
 */
public class CommonJoinParams extends EmptyJoinParams{

    /**
     * Adds nothing beyond the version; common channel params extend this to share it.
     */
    public CommonJoinParams(String version) {
        super(version);
    }
}
