/*
 * Holds a contact's emails in insertion order; duplicates and nulls are kept, and getEmails
 * exposes the live list.
 */
package com.galvevik.vera.grid.phonebook;

import java.util.LinkedList;
import java.util.List;

public class PhonebookContactAppendices {

    private final List<String> emails = new LinkedList<>();

    public List<String> getEmails() {
        return emails;
    }

    public void addEmail(String email) {
        this.emails.add(email);
    }
}
