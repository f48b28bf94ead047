/*
 * Carries the fields of a call or missed-call push notification as nine strings. They are filled
 * by the all-field constructor or by setters, and the object moves between components as a
 * Parcelable. The Parcel constructor reads the fields in the order writeToParcel writes them, and
 * nothing else ties the two together, so adding or reordering a field means changing both at once.
 * isExternal derives a flag from the internal field.
 */
package com.ixlalio.umc.notification;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class CallNotificationData implements Parcelable {

    /**
     * Any field may be null; the no-argument constructor leaves every field null until a setter
     * runs.
     */
    private String from;
    private String callID;
    private String avatarUrl;
    private String avatar;
    private String carrierProvided;
    private String internal;
    private String prefix;
    private String privacy;
    private String userProvided;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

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

    public String getInternal() {
        return internal;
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

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public String getUserProvided() {
        return userProvided;
    }

    public void setUserProvided(String userProvided) {
        this.userProvided = userProvided;
    }

    /**
     * True when internal is null, empty, or the text "null" in any letter case, so a value that
     * was turned into the string "null" also counts as external.
     */
    public boolean isExternal() {
        return (internal == null || TextUtils.isEmpty(internal) || "null".equalsIgnoreCase(internal));
    }

    /**
     * Assigns the arguments in declaration order. Every argument is a String, so swapping two of
     * them at a call site still compiles.
     */
    public CallNotificationData(String from, String callID, String avatarUrl, String avatar, String carrierProvided, String internal, String prefix, String privacy, String userProvided) {
        this.from = from;
        this.callID = callID;
        this.avatarUrl = avatarUrl;
        this.avatar = avatar;
        this.carrierProvided = carrierProvided;
        this.internal = internal;
        this.prefix = prefix;
        this.privacy = privacy;
        this.userProvided = userProvided;
    }

    public CallNotificationData() {
    }

    /**
     * Reads nine strings in exactly the order writeToParcel writes them. A mismatch would shift
     * values into the wrong fields without any error.
     */
    protected CallNotificationData(Parcel in) {
        from = in.readString();
        callID = in.readString();
        avatarUrl = in.readString();
        avatar = in.readString();
        carrierProvided = in.readString();
        internal = in.readString();
        prefix = in.readString();
        privacy = in.readString();
        userProvided = in.readString();
    }

    /**
     * Lets Android rebuild instances from a Parcel, for example when the object travels as an
     * Intent extra. newArray only allocates an array of nulls.
     */
    public static final Creator<CallNotificationData> CREATOR = new Creator<CallNotificationData>() {
        @Override
        public CallNotificationData createFromParcel(Parcel in) {
            return new CallNotificationData(in);
        }

        @Override
        public CallNotificationData[] newArray(int size) {
            return new CallNotificationData[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * The flags argument is ignored. Null fields are written too, and readString gives them back
     * as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeString(callID);
        dest.writeString(avatarUrl);
        dest.writeString(avatar);
        dest.writeString(carrierProvided);
        dest.writeString(internal);
        dest.writeString(prefix);
        dest.writeString(privacy);
        dest.writeString(userProvided);
    }

    @Override
    public String toString() {
        // Prints every field, with nulls as "null", after the label as it stands.
        return "MissedCallNotification::from:" + from + ", callID:" + callID + ", avatarUrl:" + avatarUrl +
                ", avatar:" + avatar + ", carrierProvided:" + carrierProvided + ", internal:" + internal  +
                ", prefix:" + prefix + ", privacy:" + privacy + ", userProvided:" + userProvided;
    }
}
