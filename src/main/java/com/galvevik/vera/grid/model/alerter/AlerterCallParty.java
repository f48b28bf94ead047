/*
 * Describes one party of a call with display and number strings, an avatar and a privacy flag. The
 * getters for displayName, internal and userProvided turn null into an empty string, while avatar,
 * carrierProvided and prefix come back exactly as stored, possibly null.
 */
package com.galvevik.vera.grid.model.alerter;

public class AlerterCallParty {
    private String avatar;
    private String carrierProvided;
    private String displayName;
    private String internal;
    private String prefix;
    /**
     * privacy is a primitive boolean, so it reads false until set.
     */
    private boolean privacy;
    private String userProvided;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCarrierProvided() {
        return carrierProvided;
    }

    public void setCarrierProvided(String carrierProvided) {
        this.carrierProvided = carrierProvided;
    }

    public String getDisplayName() {
        return displayName != null ? displayName : "";
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getInternal() {
        return internal != null ? internal : "";
    }

    public void setInternal(String internal) {
        this.internal = internal;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public boolean isPrivacy() {
        return privacy;
    }

    public void setPrivacy(boolean privacy) {
        this.privacy = privacy;
    }

    public String getUserProvided() {
        return userProvided != null ? userProvided : "";
    }

    public void setUserProvided(String userProvided) {
        this.userProvided = userProvided;
    }

    @Override
    public String toString() {
        // Reads the fields directly, so a null displayName, internal or userProvided prints as
        // null rather than the empty string their getters return.
        return "AlerterCallParty{" +
                "avatar='" + avatar + '\'' +
                ", carrierProvided='" + carrierProvided + '\'' +
                ", displayName='" + displayName + '\'' +
                ", internal='" + internal + '\'' +
                ", prefix='" + prefix + '\'' +
                ", privacy=" + privacy +
                ", userProvided='" + userProvided + '\'' +
                '}';
    }
}
