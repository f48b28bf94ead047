package com.galvevik.vera.grid.avatar;

import com.galvevik.vera.grid.base.CommonJoinParams;

/**
 * Parameters for request the join of an avatar channel.
 */
public class AvatarJoinParams extends CommonJoinParams {

    /**
     * Adds nothing of its own; it only carries the version.
     */
    public AvatarJoinParams(String version) {
        super(version);
    }
}
