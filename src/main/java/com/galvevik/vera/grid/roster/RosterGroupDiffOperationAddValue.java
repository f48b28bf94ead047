package com.galvevik.vera.grid.roster;

import com.google.gson.annotations.SerializedName;

/**
 * A group added by a group diff. Gson maps the snake_case JSON keys onto these fields.
 */
public class RosterGroupDiffOperationAddValue {
    @SerializedName(RosterGroup.ID)
    private String groupId;
    @SerializedName(RosterGroup.NAME)
    private String name;
    @SerializedName(RosterGroup.OWNER_ID)
    private String ownerId;
    @SerializedName(RosterGroup.TYPE)
    private String type;
    @SerializedName(RosterGroup.ORDER)
    private String order;

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getType() {
        return type;
    }

    public String getOrder() {
        return order;
    }
}
