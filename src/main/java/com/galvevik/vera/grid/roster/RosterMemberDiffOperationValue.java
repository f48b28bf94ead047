package com.galvevik.vera.grid.roster;

import com.google.gson.annotations.SerializedName;

/**
 * Gson maps the snake_case JSON keys onto these fields.
 */
public class RosterMemberDiffOperationValue {
    @SerializedName("group_id")
    String groupId;
    @SerializedName("user_id")
    String userId;
}
