/*
 * Roster join parameters built from an API version passed to CommonJoinParams.
 */
package com.galvevik.vera.grid.roster;

import com.galvevik.vera.grid.base.CommonJoinParams;

public class RosterJoinParams extends CommonJoinParams {

    public RosterJoinParams(String apiVersion) {
        super(apiVersion);
    }
}
