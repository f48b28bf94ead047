package com.galvevik.vera.grid.phonebook;

import com.google.gson.annotations.SerializedName;

/**
 * A group added by a group diff. Gson maps the snake_case JSON keys onto these fields.
 */
public class PhonebookGroupDiffOperationAddValue {
    @SerializedName(PhonebookGroup.ID)
    private String groupId;
    @SerializedName(PhonebookGroup.NAME)
    private String name;
    @SerializedName(PhonebookGroup.USER_ID)
    private String user_id;
    @SerializedName(PhonebookGroup.TYPE)
    private String type;
    @SerializedName(PhonebookGroup.ORDER)
    private String order;

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getType() {
        return type;
    }

    public String getOrder() {
        return order;
    }
}
