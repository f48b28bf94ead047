/*
 * Gson-mapped member-add payload carrying the group_id and user_id that addMemberData links
 * together.
 */
package com.galvevik.vera.grid.roster;

import com.google.gson.annotations.SerializedName;

public class RosterMemberDiffOperationAddValue {
    @SerializedName("group_id")
    String groupId;
    @SerializedName("user_id")
    String userId;

    public String getGroupId() {
        return groupId;
    }

    public String getUserId() {
        return userId;
    }
}
