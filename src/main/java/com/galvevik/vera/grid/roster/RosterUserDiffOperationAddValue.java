/*
 * Holds the profile and presence data of a user that a user diff adds. Gson reads each field from
 * the key named in RosterUser, and any key the JSON leaves out stays null. DiffRosterUserOperation
 * wraps this class in a DiffAddOperationValue.
 */
package com.galvevik.vera.grid.roster;

import com.google.gson.annotations.SerializedName;

/**
 * A user added by a user diff. Gson maps the snake_case JSON keys onto these fields.
 */
public class RosterUserDiffOperationAddValue {
    @SerializedName(RosterUser.ID)
    private String userId;
    @SerializedName(RosterUser.AVATAR)
    private String avatar;
    /**
     * The field and its getter keep the spelling displayname, while the JSON key comes from
     * RosterUser.DISPLAY_NAME.
     */
    @SerializedName(RosterUser.DISPLAY_NAME)
    private String displayname;
    @SerializedName(RosterUser.EXTENSION)
    private String extension;
    @SerializedName(RosterUser.JOB_TITLE)
    private String jobTitle;
    @SerializedName(RosterUser.PRESENCE_MESSAGE)
    private String presenceMessage;
    /**
     * The presence code is kept as the string sent in the JSON, and nothing here checks its value.
     */
    @SerializedName(RosterUser.PRESENCE_CODE)
    private String presenceCode;

    public String getUserId() {
        return userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getExtension() {
        return extension;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getPresenceMessage() {
        return presenceMessage;
    }

    public String getPresenceCode() {
        return presenceCode;
    }
}
