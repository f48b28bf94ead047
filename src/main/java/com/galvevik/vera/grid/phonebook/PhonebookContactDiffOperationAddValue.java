/*
 * Carries the id, main group, user and nested data object of a contact that a diff adds, read by
 * Gson from the keys named in PhonebookContact.
 */
package com.galvevik.vera.grid.phonebook;

import com.google.gson.annotations.SerializedName;

/**
 * A contact added by a contact diff. Gson maps the snake_case JSON keys onto these fields.
 */
public class PhonebookContactDiffOperationAddValue {
    @SerializedName(PhonebookContact.ID)
    private String contactId;
    /**
     * The group id is read from the main-group key, or from PhonebookGroup's id key when the JSON
     * uses that name instead.
     */
    @SerializedName(value = PhonebookContact.MAIN_GROUP_ID, alternate = {PhonebookGroup.ID})
    private String groupId;
    @SerializedName(PhonebookContact.USER_ID)
    private String userId;
    /**
     * The nested data object is read into its own class, so a missing object leaves this field
     * null.
     */
    @SerializedName(PhonebookContact.DATA)
    private PhonebookContactDataDiffOperationAddValue data;

    public String getContactId() {
        return contactId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUserId() {
        return userId;
    }

    public PhonebookContactDataDiffOperationAddValue getData() {
        return data;
    }
}
