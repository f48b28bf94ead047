package com.galvevik.vera.grid.phonebook;

import com.google.gson.annotations.SerializedName;

/**
 * A member added by a member diff: a contact put into a group.
 */
public class PhonebookMemberDiffOperationAddValue {
    @SerializedName(PhonebookContact.ID)
    private String contactId;
    @SerializedName(PhonebookGroup.ID)
    private String groupId;

    public String getContactId() {
        return contactId;
    }

    public String getGroupId() {
        return groupId;
    }
}
