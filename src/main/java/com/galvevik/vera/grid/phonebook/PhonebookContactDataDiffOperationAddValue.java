/*
 * Holds the phone number and first and last name of a contact that a diff adds, as Gson reads them
 * from the keys named by PhonebookContact's DATA_ constants; the getters return the fields, and
 * any key the JSON leaves out stays null.
 */
package com.galvevik.vera.grid.phonebook;

import com.google.gson.annotations.SerializedName;

/**
 * The "data" object of an added contact.
 */
public class PhonebookContactDataDiffOperationAddValue {
    @SerializedName(PhonebookContact.DATA_PHONE_NUMBER)
    private String phoneNumber;
    @SerializedName(PhonebookContact.DATA_FIRST_NAME)
    private String firstName;
    @SerializedName(PhonebookContact.DATA_LAST_NAME)
    private String lastName;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
