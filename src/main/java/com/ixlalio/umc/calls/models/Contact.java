/*
 * Holds a contact record as public fields, with nested types for its public and private details,
 * search matchings, relations and postal addresses, plus small helper types. Most array fields
 * start as empty arrays, so a contact built without them sees length zero. The instance methods
 * derive values from these fields. The default number and email are chosen by a fixed fallback
 * order, favourite eligibility comes from the alias and visibility strings, and the protection
 * checks scan arrays in the public info.
 */
package com.ixlalio.umc.calls.models;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Arrays;

public class Contact implements Serializable {

    private static String currentContactURI;

    public String contactId;
    public String alias;
    public String restUri;
    public String visibility;
    public String nextCalendarPresenceState;
    public String timeNextCalendarPresenceState;

    public PublicInfo publicInfo;

    public PrivateInfo privateInfo;

    public Matchings matchings;

    public String displayName;

    /**
     * Softphone secure use starts disallowed and with no number until a caller sets both.
     */
    public boolean isSoftphoneSecureAllowed = false;
    public String softphoneSecurePhoneNumber = null;


    public static final String ALIAS_FAKECONTACT_EXTERNAL = "EXTERNAL_CONTACT";
    /**
     * Compared with alias in getDefaultNumber, where it is handled the same way as "UserContact".
     */
    public static final String ALIAS_FAKECONTACT_LOCAL = "LocalContact";

    /**
     * Integer codes for kinds of contact entries. They are distinct values from 101 to 115, and
     * WORK (106) is declared after EMAIL (107).
     */
    public static final int PHONE_NUMBER_EXTENSION = 101;
    public static final int PHONE_NUMBER_MOBILE = 102;
    public static final int PHONE_NUMBER_OFFICE = 103;
    public static final int PHONE_NUMBER_OFFICE_MOBILE = 104;
    public static final int PHONE_NUMBER_HOME = 105;
    public static final int EMAIL = 107;
    public static final int PHONE_NUMBER_WORK = 106;
    public static final int PRIVATE_EMAIL = 108;
    public static final int PHONE_NUMBER_OTHERS = 109;

    public static final int ADDRESS = 110;
    public static final int SUBSTITUTE = 111;
    public static final int SUPERIOR = 112;
    public static final int ASSISTANT = 113;
    public static final int WEBSITE = 114;
    public static final int HEADER = 115;

    /**
     * Lowercase call-state strings; AVAILABLE is the default of PublicInfo.telephonicState.
     */
    public static final String CONTACT_CALL_STATE_AVAILABLE = "available";
    public static final String CONTACT_CALL_STATE_RINGING = "ringing";
    public static final String CONTACT_CALL_STATE_BUSY = "busy";
    public static final String CONTACT_CALL_STATE_FORWARDED = "forwarded";
    public static final String CONTACT_CALL_STATE_UNAVAILABLE = "unavailable";
    public static final String CONTACT_CALL_STATE_DO_NOT_DISTURB = "dnd";


    /**
     * Matched case-insensitively against privateInfo.externalProvider in isLocalContactImported.
     */
    public static final String EXTERNAL_PROVIDER_VERA = "Android-Vera";

    /**
     * ---------------------------------- PUBLIC INFO ----------------------------------------------------
     */
    public static class PublicInfo implements Serializable {
        public String department;
        public String firstName;
        public String lastName;
        public String title;
        public String nickName;
        public String presenceState;
        public String customPresenceState;
        public String addressNumber;
        public String label;
        public String urlPhoto;
        public String additionalExplanations;
        public String[] emails = new String[0];
        public String[] homeNumbers = new String[0];
        public String[] plmnNumbers = new String[0];
        public String[] pstnNumbers = new String[0];
        public String[] mobileNumbers = new String[0];
        /**
         * A contact with no telephonic state set reads as available.
         */
        public String telephonicState = Contact.CONTACT_CALL_STATE_AVAILABLE;
        /**
         * Scanned by fieldIsProtected; entries are compared with equals, so they must be non-null.
         */
        public String[] protectedFields = new String[0];
        /**
         * Scanned by plmnNumberProtected with exact string equality.
         */
        public String[] secondaryPlmns = new String[0];
        public boolean isHidden = false;
        public String[] duties = new String[0];
        public Relations relations = null;

        public ProfessionalPostalAddresses[] professionalPostalAddresses = new ProfessionalPostalAddresses[0];


        /**
         * Summarises only presence, telephonic state and the home, mobile and email lists;
         * Arrays.toString prints "null" for a null array.
         */
        public String toString() {
            return new StringBuffer().append("[presenceState " + presenceState + "]")
                    .append("[customPresenceState " + customPresenceState + "]")
                    .append("[homeNumbers " + Arrays.toString(homeNumbers) + "]")
                    .append("[mobileNumbers " + Arrays.toString(mobileNumbers) + "]")
                    .append("[emails " + Arrays.toString(emails) + "]")
                    .append("[telephonicState " + telephonicState + "]").toString();
        }
    }
    /**
     * ---------------------------------- PRIVATE INFO ----------------------------------------------------
     */
    public static class PrivateInfo implements Serializable {

        public String firstName;
        public String lastName;
        public String title;
        public String nickName;
        public String company;
        public String address;
        /**
         * First choice in getDefaultNumber for "UserContact" and LocalContact aliases, but only
         * when non-empty.
         */
        public String defaultNumber = null;
        /**
         * Used by getDefaultEmail only when publicInfo has no emails; a non-null empty string is
         * still returned.
         */
        public String defaultEmail = null;

        public String[] websites = new String[0];
        public String[] fax = new String[0];

        /**
         * getDefaultNumber falls back through mobile, then home, then work, taking element zero of
         * the first non-empty array.
         */
        public String[] mobileNumbers = new String[0];
        public String[] homeNumbers = new String[0];
        public String[] workNumbers = new String[0];
        public String[] emails = new String[0];
        /**
         * Together with a non-null externalID, a provider equal to EXTERNAL_PROVIDER_VERA marks an
         * imported local contact.
         */
        public String externalProvider = null;
        public String externalID = null;
        public String photoURILocalContact = null;
        public boolean starred;

        public boolean applyVipService;

        @Override
        public String toString() {
            // Omits names, company and the external fields; it prints only the number and email
            // data.
            return "[defaultNumber " + defaultNumber + "]" +
                    "[defaultEmail " + defaultEmail + "]" +
                    "[homeNumbers " + Arrays.toString(homeNumbers) + "]" +
                    "[workNumbers " + Arrays.toString(workNumbers) + "]" +
                    "[mobileNumbers " + Arrays.toString(mobileNumbers) + "]" +
                    "[emails " + Arrays.toString(emails) + "]";
        }
    }
    /**
     * ---------------------------------- MATCHINGS ----------------------------------------------------
     */
    public class Matchings implements Serializable {
        /**
         * Matchings is an inner, non-static class, so each instance is tied to an enclosing
         * Contact; initMatchings creates it through this contact. Unlike PublicInfo, most number
         * and email fields here are single strings rather than arrays.
         */
        public String company;
        public String title;
        public String firstName;
        public String lastName;
        public String nickName;
        public String department;
        public String[] duties = new String[0];
        public String location;
        public String addressNumber;
        public String label;
        public String ivrName;
        public String homeNumbers;
        public String workNumbers;
        public String mobileNumbers;
        public String[] pstnNumbers = new String[0];
        public String[] plmnNumbers = new String[0];
        public String emails;
        public String websites;
        public String[] tagNames = new String[0];
    }

    /**
     * ---------------------------------- RELATIONS-------------------------------------------------------
     */
    public class Relations implements Serializable {
        /**
         * Also an inner class; it holds related contacts in both directions, such as superiors of
         * this contact and contacts this one is superior of.
         */
        public Contact[] superiors;
        public Contact[] substitutes;
        public Contact[] assistants;
        public Contact[] superiorOf;
        public Contact[] substituteOf;
        public Contact[] assistantOf;
    }

    /**
     * An inner class as well, so creating one needs an enclosing Contact.
     */
    public class ProfessionalPostalAddresses implements Serializable {
        public String type;
        public String name;
        public String address1;
        public String city;
        public String zip;
        public String district;
        public String country;
        public String postalAddressID;
        public String alias;
        public String restUri;
        public String[] postalAddresses = new String[0];

    }

    public static class Matrix implements Serializable {
        public String userType;
        public String userID;
        public String userName;
        public String password;
        public boolean secureAllowed;
    }

    /**
     * WorkingRelations wraps this type in a field named relations, which gives the nesting
     * relations.substitutes as an array of strings.
     */
    static class WorkingSubstitutes {
        String[] substitutes = new String[0];
    }

    static class WorkingRelations {
        public WorkingSubstitutes relations = null;
    }

    public static class Error {
        public static final int ERROR_UPPATE_SUBSTITUE = 10;
        public static final int ERROR_UNEXPECTED = 15;
        public static final int ERROR_SYNCHRONIZE_LOCALCONTACT = 16;
        /**
         * Holds one of the ERROR_ codes above; it is fixed at construction.
         */
        public final int type;

        public Error(int type) {
            this.type = type;
        }

    }

    //Used to enriche a number or an email address with some additional information
    public static class PhoneNumberEmail {
        public final String value;
        public final boolean isHidden;
        public final int type;
        public final boolean isPrivate;
        public boolean isEditable;

        /**
         * The only constructor that can mark a value hidden; it is package-private.
         */
        PhoneNumberEmail(final String value, final boolean hidden, final int type, boolean isPrivate, boolean isEditable) {
            this.value = value;
            this.isHidden = hidden;
            this.type = type;
            this.isPrivate = isPrivate;
            this.isEditable = isEditable;
        }

        /**
         * Always creates a visible entry (isHidden false).
         */
        public PhoneNumberEmail(String value, int type, boolean isPrivate, boolean isEditable) {
            this.value = value;
            this.isHidden = false;
            this.type = type;
            this.isPrivate = isPrivate;
            this.isEditable = isEditable;
        }

        /**
         * Equality depends on value and isHidden only, so type, isPrivate and isEditable are
         * ignored. The same number held as mobile and as office compares equal. The value must be
         * non-null, because equals is called on it.
         */
        @Override
        public boolean equals(Object obj) {
            boolean result = true;
            if (obj == null || this.getClass() != obj.getClass()) {
                result = false;
            } else {
                final PhoneNumberEmail that = (PhoneNumberEmail) obj;
                if (!this.value.equals(that.value) ||
                        this.isHidden != that.isHidden) {
                    result = false;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Matches equals: two entries with the same value and hidden flag give the same hash,
            // for example the value's hash plus 1 when hidden.
            return value.hashCode() + (isHidden ? 1 : 0);
        }
    }

    /**
     * True only when alias is "UserContact", private info exists, the provider matches the Vera
     * constant ignoring case, and externalID is non-null. alias is dereferenced first, so it must
     * be set.
     */
    public boolean isLocalContactImported() {
        boolean isLocalContactimported = false;
        if (this.alias.equals("UserContact") && this.privateInfo != null &&
                Contact.EXTERNAL_PROVIDER_VERA.equalsIgnoreCase(this.privateInfo.externalProvider)
                && this.privateInfo.externalID != null) {
            isLocalContactimported = true;
        }
        return isLocalContactimported;

    }

    boolean fieldIsProtected(String field) {
        boolean isProtected = false;

        // The labeled block lets break search leave the loop on the first match. A null publicInfo
        // or array leaves the result false.
        search:
        if (publicInfo != null && publicInfo.protectedFields != null) {
            for (String protectedField : publicInfo.protectedFields) {
                if (protectedField.equals(field)) {
                    isProtected = true;
                    break search;
                }
            }
        }
        return isProtected;
    }

    boolean plmnNumberProtected(String plmnNumber) {

        boolean plmnProtected = false;

        // Same labeled-block scan as fieldIsProtected, applied to secondaryPlmns; it returns false
        // when either is null.
        search:
        if ((this.publicInfo != null) && (publicInfo.secondaryPlmns != null)) {
            for (String pn : this.publicInfo.secondaryPlmns) {
                if (pn.equals(plmnNumber)) {
                    plmnProtected = true;
                    break search;
                }
            }
        }

        return plmnProtected;
    }


    /**
     * The public addressNumber is taken first if non-empty. For "UserContact" or LocalContact
     * aliases, private data then overrides it: defaultNumber, else the first mobile, home or work
     * number. For example, addressNumber "100" with an empty defaultNumber and mobileNumbers
     * {"0612"} yields "0612". If every private source is empty, "100" stays. Returns null when
     * nothing applies.
     */
    public String getDefaultNumber() {
        String number = null;

        if ((this.publicInfo != null) &&
                (this.publicInfo.addressNumber != null) &&
                (this.publicInfo.addressNumber.length() > 0)) {

            number = this.publicInfo.addressNumber;
        }

        if ((this.alias != null) &&
                (this.alias.equals("UserContact") ||
                        this.alias.equals(Contact.ALIAS_FAKECONTACT_LOCAL))) {
            if ((this.privateInfo != null)) {
                if ((this.privateInfo.defaultNumber != null) &&
                        (this.privateInfo.defaultNumber.length() > 0)) {
                    number = this.privateInfo.defaultNumber;
                } else if (this.privateInfo.mobileNumbers != null && this.privateInfo.mobileNumbers.length > 0) {
                    number = this.privateInfo.mobileNumbers[0];
                } else if (this.privateInfo.homeNumbers != null && this.privateInfo.homeNumbers.length > 0) {
                    number = this.privateInfo.homeNumbers[0];
                } else if (this.privateInfo.workNumbers != null && this.privateInfo.workNumbers.length > 0) {
                    number = this.privateInfo.workNumbers[0];
                }
            }
        }

        return number;
    }

    /**
     * Public emails win outright, and private info is consulted only when the public array is null
     * or empty. There, defaultEmail comes before the first element of emails.
     */
    public String getDefaultEmail() {
        String email = null;
        if (this.publicInfo != null && publicInfo.emails != null && publicInfo.emails.length > 0) {
            email = publicInfo.emails[0];
        } else if (this.privateInfo != null) {
            if (privateInfo.defaultEmail != null) {
                email = privateInfo.defaultEmail;
            } else if (privateInfo.emails != null && privateInfo.emails.length > 0) {
                email = privateInfo.emails[0];
            }
        }

        return email;
    }

    /**
     * Replaces any existing matchings with a fresh instance holding empty arrays and null strings.
     */
    public void initMatchings() {
        this.matchings = new Matchings();
    }

    /**
     * Discards current private info and starts from defaults, such as null defaultNumber and empty
     * number arrays.
     */
    public void initPrivateInfo() {
        this.privateInfo = new PrivateInfo();
    }

    /**
     * A Gson serialise-then-parse round trip gives an independent copy, so editing the arrays of
     * the result does not touch this contact.
     */
    public PrivateInfo clonePrivateInfo() {

        //Deep copy
        String json = new Gson().toJson(privateInfo);
        return new Gson().fromJson(json, PrivateInfo.class);
    }


    /**
     * Tells whether this contact can be set as a favorite.
     *
     * @return true for non-shared personal contacts and for group contacts.
     */
    public Boolean canSetAsFavorite() {
        Boolean canSetAsFavorite = false;

        boolean isiUser = "IUser".equals(alias);
        boolean isUserContact = "UserContact".equals(alias);
        boolean isPersonalContact = isiUser || isUserContact;

        boolean isGroupAddress = "GroupAddress".equals(alias);
        boolean isACDGroupAddress = "ACDGroupAddress".equals(alias);
        boolean isGroupContact = isGroupAddress || isACDGroupAddress;

        boolean isShared = "shared".equals(visibility);

        // && binds tighter than ||, so this reads (personal and not shared) or group. For example,
        // alias "IUser" with visibility "shared" gives false, while "GroupAddress" with "shared"
        // gives true, and a null alias gives false.
        if (isPersonalContact && !isShared || isGroupContact) {
            canSetAsFavorite = true;
        }
        return canSetAsFavorite;
    }


    @Override
    public String toString() {
        // Calls publicInfo.toString directly, so publicInfo must be non-null here.
        return new StringBuffer().append("[Name: " + displayName + "]")
                .append("[id: " + contactId + "]")
                .append("[visibility: " + visibility + "]")
                .append("[public info" + publicInfo.toString())
                .toString();
    }


}
