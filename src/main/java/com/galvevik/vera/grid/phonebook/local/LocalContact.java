/*
 * Holds one address-book entry as the contacts loader fills it: id, display name, optional company
 * and photo URI, plus phones and emails that are appended one by one. Fields are plain and
 * unsynchronized, and every getter returns the stored object itself.
 */
package com.galvevik.vera.grid.phonebook.local;

import android.net.Uri;

import java.util.LinkedList;
import java.util.List;

public class LocalContact {
    public static final String LOCAL_CONTACT_ID = "local_contact_id";
    public static final String BROADCAST_ACTION_REFRESH = "BROADCAST_ACTION_REFRESH";

    private long id;
    private String name;
    private Uri avatar;
    private String companyName;

    /**
     * Final and created in the constructor, so never null; the getters hand out these live lists
     * and the add methods append to them, duplicates included.
     */
    private final List<LocalContactPhone> phones;
    private final List<String> emails;

    public LocalContact(final long id) {
        this.id = id;
        this.emails = new LinkedList<>();
        this.phones = new LinkedList<>();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {

        // Null names read as an empty string, which the loader's empty-name filter and its
        // upper-casing sort depend on.
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<LocalContactPhone> getPhones() {
        return phones;
    }

    public void addPhone(final LocalContactPhone phone) {
        this.phones.add(phone);
    }

    public List<String> getEmails() {
        return emails;
    }

    public void addEmail(final String email) {
        this.emails.add(email);
    }

    public Uri getAvatar() {
        return this.avatar;
    }

    public String getAvatarString() {
        // Returns null when no photo was found, rather than the text that toString prints for a
        // missing URI.
        return this.avatar != null ? this.avatar.toString() : null;
    }

    public void setAvatar(Uri avatarUri) {
         this.avatar = avatarUri;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    @Override
    public String toString() {
        return "LocalContact{" +
                "id=" + id +
                ", avatar=" + avatar +
                ", name='" + name + '\'' +
                ", company='" + companyName + '\'' +
                ", phones=" + phones +
                ", emails=" + emails +
                '}';
    }
}
