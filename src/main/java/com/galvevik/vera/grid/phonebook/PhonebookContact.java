/*
 * Models a phonebook contact as a string map of fields plus a list of group ids, persisted through
 * the database entity DTO. Nested data values live in the same map under keys prefixed with
 * "data.", so getData/addData and getFieldValue/setFieldValue reach the same entries through
 * different keys. Equality and hashing rest on the contact_id field, while getId returns the
 * persisted UUID instead. The display name and dialable number are derived from data entries,
 * falling back to the company name and the extension.
 */
package com.galvevik.vera.grid.phonebook;

import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.grid.database.GridEntityDTO;
import com.galvevik.vera.grid.database.PersistableModel;
import com.galvevik.vera.grid.helper.UriHelper;
import com.galvevik.vera.grid.mapper.MapperPair;
import com.galvevik.vera.grid.phonebook.local.LocalContact;
import com.galvevik.vera.utils.common.interfaces.ContactItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class PhonebookContact extends PersistableModel implements ContactItem {

    // General formatting
    public static final String PREFIX = "prefix";
    public static final String ID = "contact_id";
    public static final String USER_ID = "user_id";
    public static final String EXTERNAL_REFERENCE = "external_reference";
    public static final String DATA = "data";
    public static final String DATA_COMPANY_NAME = "company_name";
    public static final String AVATAR = "avatar";
    public static final String JOB_TITLE = "job_title";
    public static final String DATA_LAST_NAME = "last_name";
    public static final String DATA_FIRST_NAME = "first_name";
    public static final String DATA_PHONE_NUMBER = "phoneNumber";
    public static final String DATA_NUMBERS = "numbers";
    public static final String EMAIL = "email";
    public static final String EXTENSION = "extension";
    public static final String MAIN_GROUP_ID = "main_group_id";
    /**
     * Full map keys for data entries, e.g. "data.first_name", the same key that
     * getData(DATA_FIRST_NAME) looks up.
     */
    public static final String FIRST_NAME = DATA + "." + DATA_FIRST_NAME;
    public static final String LAST_NAME = DATA + "." + DATA_LAST_NAME;

    // Database storage format model
    public static final String PHONEBOOK_CONTACT_DB_NAME = "phonebook_contact_db";
    public static final String PHONEBOOK_CONTACT_GROUPS = "phonebook_contact_groups";
    public static final String PHONEBOOK_CONTACT_FIELDS = "phonebook_contact_fields";

    public static final String BROADCAST_ACTION_FAVORITES = "broadcast_action_favorites";
    public static final String BROADCAST_ACTION_FAVORITES_ID = "broadcast_action_favorites_id";
    public static final String BROADCAST_ACTION_FAVORITES_IS_FAVORITE = "broadcast_action_favorites_is_favorite";

    /**
     * setFields stores the caller's map itself, so later changes made through either reference
     * show up in both.
     */
    private Map<String, String> fields = new HashMap<>();
    private List<String> groups = new LinkedList<>();
    /**
     * instantiate and populateWithData here never touch this object, so appended emails are not
     * carried through the DTO.
     */
    private final PhonebookContactAppendices appendices = new PhonebookContactAppendices();
    private final String tag = PhonebookContact.class.getSimpleName();

    @Override
    public GridEntityDTO instantiate() {
        // Writes the fields map and group list into the base DTO under the same keys that
        // populateWithData reads back.
        GridEntityDTO ret = super.instantiate();
        ret.putDataStringMap(PHONEBOOK_CONTACT_FIELDS, fields);
        ret.putDataStringList(PHONEBOOK_CONTACT_GROUPS, groups);
        return ret;
    }

    @Override
    public PhonebookContact populateWithData(GridEntityDTO data) {
        // Replaces fields and groups wholesale with what the DTO holds; the appendices stay as
        // they were.
        super.populateWithData(data);
        fields = data.getDataStringMap(PHONEBOOK_CONTACT_FIELDS);
        groups = data.getDataStringList(PHONEBOOK_CONTACT_GROUPS);
        return this;
    }

    @Override
    public String getIdentifier() {
        return PHONEBOOK_CONTACT_DB_NAME;
    }

    /**
     * Merges rather than replaces: each key is stored as "data.<key>", so {first_name: Ann} sets
     * "data.first_name" and all other existing entries stay.
     */
    public void setData(Map<String, String> data) {
        for (String key: data.keySet()) {
            addData(key, data.get(key));
        }
    }

    /**
     * Keeps the caller's list reference; addGroup, removeGroup and clearGroups later mutate that
     * same list.
     */
    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public String getFieldValue(String key) {
        return fields.get(key);
    }

    public void setFieldValue(String key, String value) {
        fields.put(key, value);
    }

    public void clearFieldValue(String key) {
        fields.remove(key);
    }

    public void setFieldValue(MapperPair pair) {
        fields.put(pair.getKey(), pair.getValue());
    }

    public List<String> getGroups() {
        return groups;
    }

    public void clearGroups() {
        this.groups.clear();
    }

    /**
     * Skips duplicates, so adding "g1" twice leaves one entry; removeGroup removes the first
     * matching entry.
     */
    public void addGroup(String group) {
        if (!this.groups.contains(group))
            this.groups.add(group);
    }

    public void removeGroup(String group) {
        this.groups.remove(group);
    }

    /**
     * Uses the same "data." prefix as addData and getData; a raw key passed to clearFieldValue
     * would miss this entry.
     */
    public void removeData(String key) {
        fields.remove(String.format("%s.%s", DATA, key));
    }

    public void addData(String key, String value) {
        fields.put(String.format("%s.%s", DATA, key), value);
    }

    public String getValue(String key) {
        return fields.get(key);
    }

    /**
     * Prefixes the key, so getData("last_name") reads "data.last_name", whereas
     * getValue("last_name") would look up the unprefixed key.
     */
    public String getData(String key) {
        return fields.get(String.format("%s.%s", DATA, key));
    }

    public void setValue(String key, String value) {
        fields.put(key, value);
    }

    public void clearValue(String key) {
        fields.remove(key);
    }

    public void setValue(MapperPair pair) {
        fields.put(pair.getKey(), pair.getValue());
    }

    public PhonebookContactAppendices getAppendices() {
        return appendices;
    }

    @Override
    public boolean equals(Object obj) {
        // Contacts are equal when their contact_id fields match, including when both are null;
        // other fields and groups are ignored.
        if (obj != null && getClass() == obj.getClass()) { //check if obj is of same class type
            PhonebookContact contact = (PhonebookContact) obj;
            if (Objects.equals(contact.getFieldValue(PhonebookContact.ID), getFieldValue(PhonebookContact.ID))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getName() {
        return getDisplayName();
    }

    public String getExtension(){
        return UriHelper.parseNumberFromUri(getFieldValue(EXTENSION));
    }


    public String getAvatar() {
        return getFieldValue(AVATAR);
    }

    @Override
    public int hashCode() {
        // Hashes a name-based UUID built from the contact_id bytes, which keeps contacts with
        // equal ids in one bucket; throws NullPointerException when contact_id is absent.
        UUID uuid = UUID.nameUUIDFromBytes(Objects.requireNonNull(getFieldValue(ID)).getBytes());
        return uuid.hashCode();
    }

    /**
     * True only for a digits-only local contact id that parses above zero: "42" gives true, "0"
     * gives false, "-5" fails the digit check, and a digit string too long for a long is logged
     * and gives false.
     */
    public boolean isLocalContact() {
        try {
            String lcsId = getFieldValue(LocalContact.LOCAL_CONTACT_ID);
            if (lcsId != null && !TextUtils.isEmpty(lcsId) && TextUtils.isDigitsOnly(lcsId)) {
                return Long.parseLong(lcsId) > 0;
            }
        } catch (NumberFormatException e) {
            Log.e(tag, e.getMessage(),e );
        }

        return false;
    }

    /**
     * Applies the same test as isLocalContact but returns the parsed id; every failing case,
     * overflow included, ends in IllegalStateException, so check isLocalContact first.
     */
    public long getLocalContactId() throws IllegalStateException {
        try {
            String id = getFieldValue(LocalContact.LOCAL_CONTACT_ID);
            if (id != null && !TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id)) {
                long id_long = Long.parseLong(id);
                if (id_long > 0) {
                    return id_long;
                }
            }
        } catch (NumberFormatException e) {
            Log.e(tag, e.getMessage(),e );
        }

        throw new IllegalStateException("Not a local contact");
    }

    /**
     * Joins first and last name with one space, then falls back to the company name: "Ann" and
     * "Lee" give "Ann Lee", only "Lee" gives "Lee", and neither gives the company or an empty
     * string.
     */
    public String getDisplayName() {
        StringBuilder fullName = new StringBuilder();
        String firstName = getData(DATA_FIRST_NAME);
        String lastName = getData(DATA_LAST_NAME);

        if (firstName != null) {
            fullName.append(firstName);
        }

        if (lastName != null && !lastName.isEmpty()) {
            if (!fullName.toString().isEmpty()) {
                fullName.append(" ");
            }
            fullName.append(lastName);
        }

        if( fullName.toString().isEmpty() && getData(DATA_COMPANY_NAME) != null) {
            fullName.append(getData(DATA_COMPANY_NAME));
        }

        return fullName.toString();
    }


    @Override
    public String toString() {
        return "PhonebookContact{" +
                "fields=" + fields +
                ", groups=" + groups +
                '}';
    }

    /**
     * Returns the persisted UUID, not the contact_id field that equals and hashCode use.
     */
    @Override
    public String getId() {
        return this.getUuid();
    }

    /**
     * Same rules as the instance getDisplayName, applied to the given contact, which must not be
     * null.
     */
    public static String getDisplayName(PhonebookContact item) {
        StringBuilder fullName = new StringBuilder();
        String firstName = item.getData(DATA_FIRST_NAME);
        String lastName = item.getData(DATA_LAST_NAME);

        if (firstName != null) {
            fullName.append(firstName);
        }

        if (lastName != null && !lastName.isEmpty()) {
            if (fullName.length() > 0) {
                fullName.append(" ");
            }
            fullName.append(lastName);
        }

        if( fullName.length() == 0 && item.getData(DATA_COMPANY_NAME) != null) {
            fullName.append(item.getData(DATA_COMPANY_NAME));
        }

        return fullName.toString();
    }

    /**
     * Reads "data.numbers" as a JSON array of string maps and returns the first entry's "number",
     * e.g. [{"number":"+4712"}] gives "+4712". A missing or malformed value, or a blank first
     * number, falls back to the extension, or "" when that is null.
     */
    public String getPhonebookNumber() {
        final String data = getData(DATA_NUMBERS);
        String extension = getExtension() != null ? getExtension() : "";

        if(data != null && !data.isEmpty()) {
            try {
                final Gson gson = new Gson();
                final Type type = new TypeToken<List<Map<String,String>>>() {}.getType();
                final List<Map<String,String>> numbers = gson.fromJson(data, type);

                if(numbers != null && !numbers.isEmpty()) {
                    // Only the first entry is checked; later entries are not used even when the
                    // first has no number.
                    final Map<String,String> firstNumber = numbers.get(0);
                    if (firstNumber != null) {
                        final String number = firstNumber.get("number");
                        if(number != null && !number.isEmpty()) {
                            return number;
                        }
                    }
                }
            } catch (Exception e) {
                // unparsable numbers fall back to the extension
            }
        }

        return extension;
    }
}
