/*
 * Holds a user profile as a model bound by Jackson. Phone and email travel as named JSON keys, and
 * jobTitle, company and avatar are picked up through their public accessors. Any other incoming
 * key is kept in a map and written back out as it was. The phoneObject and emailObject lists live
 * only in memory and are left out of JSON. The string and int constants are shared keys for
 * contact contexts, groups, labels and number types, which other code compares against.
 */
package com.galvevik.vera.grid.profile;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NON_NULL drops every null-valued property when writing, so an unset avatar or jobTitle is left
 * out rather than sent as null. The order places phone then email first, and the remaining
 * properties follow.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "phone",
        "email"
})
/**
 * Define profile model.
 */
public class Profile {

    /**
     * Context flags.
     */
    public static final String CONTEXT_PHONE = "phone";
    public static final String CONTEXT_EMAIL = "email";
    public static final String CONTEXT_LINKABLE = "linkable";
    public static final String CONTEXT_TEXTUAL = "textual";
    public static final String CONTEXT_DIALIBLE = "dialable";

    /**
     * Contact types.
     */
    public static final String NUMBER = "number";
    // GROUP_PHONE and GROUP_EMAIL hold the same text as CONTEXT_PHONE, CONTEXT_EMAIL and the JSON
    // keys, so a comparison against "phone" matches any of them.
    public static final String GROUP_PHONE = "phone";
    public static final String GROUP_EMAIL = "email";
    public static final String GROUP_OTHER = "other";
    public static final String GROUP_GENERAL = "general";
    // These int codes sit beside the string group names, but nothing in this class maps one to the
    // other.
    public static final int PHONE = 2;
    public static final int EMAIL = 3;
    public static final int OTHER = 4;
    public static final int EXTENSION = 5;
    public static final int GENERAL = 1;

    public static final String LABEL_OFFICE = "office";
    public static final String LABEL_MOBILE = "mobile";
    public static final String LABEL_WORK = "work";
    public static final String LABEL_WEBSITE = "website";
    public static final String LABEL_NAME = "name";
    public static final String LABEL_COMPANY = "company";
    public static final String LABEL_TITLE = "title";
    public static final String LABEL_NOTE = "note";

    public static final String MOBILE_WORK = "mobile_work";
    public static final String MOBILE_PRIVATE = "mobile_private";
    public static final String FIX_WORK = "fix_work";
    public static final String FIX_PRIVATE = "fix_private";
    public static final String JOB_TITLE = "job_title";
    public static final String EMAIL_WORK = "work";
    public static final String EMAIL_PRIVATE = "private";
    public static final String CONTACT_NUMBER_TYPE = "contactNumberType";

    @JsonProperty("phone")
    private String phone = null;
    @JsonProperty("email")
    private String email = null;
    // @JsonIgnore on a field applies to the whole property, including its public getter and
    // setter, so these lists never reach or come from JSON; both start null.
    @JsonIgnore
    private List<ProfileGroupData> phoneObject = null;
    @JsonIgnore
    private List<ProfileGroupData> emailObject = null;
    // Starts as an empty HashMap, so setAdditionalProperty can put into it without a null check.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();
    // These carry no annotations; Jackson finds them through their public getters and setters
    // under the names jobTitle, company and avatar.
    private String jobTitle = null;
    private String company = null;
    private String avatar = null;

    @JsonProperty("phone")
    public String getPhone() {
        return phone;
    }

    @JsonProperty("phone")
    public void setPhone(String phone) {
        this.phone = phone;
    }

    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    @JsonProperty("email")
    public void setEmail(String email) {
        this.email = email;
    }

    // Returns the live map rather than a copy, and its entries are written as top-level keys
    // beside phone and email.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this for each incoming key that has no matching property; a repeated name
    // overwrites the earlier value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public List<ProfileGroupData> getPhoneObject() {
        return phoneObject;
    }

    public void setPhoneObject(List<ProfileGroupData> phoneObject) {
        this.phoneObject = phoneObject;
    }

    public List<ProfileGroupData> getEmailObject() {
        return emailObject;
    }

    public void setEmailObject(List<ProfileGroupData> emailObject) {
        this.emailObject = emailObject;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }
}
