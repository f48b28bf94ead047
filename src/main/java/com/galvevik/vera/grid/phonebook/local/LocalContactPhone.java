package com.galvevik.vera.grid.phonebook.local;

/**
 * One phone number of a device contact with its localized type label (e.g. "Mobile").
 */
public class LocalContactPhone {

    private final String type;
    private final String phone;

    public LocalContactPhone(String type, String phone) {
        this.type = type;
        this.phone = phone;
    }

    public String getType() {
        return type;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public String toString() {
        return "LocalContactPhone{type='" + type + "', phone='" + phone + "'}";
    }
}
