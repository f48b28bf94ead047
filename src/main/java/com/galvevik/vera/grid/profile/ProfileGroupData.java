package com.galvevik.vera.grid.profile;

/**
 * One entry of a profile's phone or email list: the value and its label (e.g. "mobile_work",
 * "work").
 */
public class ProfileGroupData {

    private String value;
    private String label;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
