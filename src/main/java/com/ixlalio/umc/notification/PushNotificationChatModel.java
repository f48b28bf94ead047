package com.ixlalio.umc.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlalio.umc.helper.MeetingsHelper;

/**
 * Holds the data of a chat push: the chat (meeting) id, the sender, the message and the title the
 * notification shows. It is passed between components as a Parcelable broadcast extra.
 */
public class PushNotificationChatModel implements Parcelable {

    private String title;
    private String meetingId;
    private String from;
    private String localId;
    private String messageType;
    private String messageText;

    public PushNotificationChatModel() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    /**
     * The first word of the message text that is a meeting link, or null when the message invites
     * to no meeting.
     */
    public String getMeetingUrl() {
        if (messageText == null) {
            return null;
        }
        for (String word : messageText.split("\\s+")) {
            if (MeetingsHelper.INSTANCE.isMeetingInvite(word)) {
                return word;
            }
        }
        return null;
    }

    /**
     * The read order must match writeToParcel.
     */
    protected PushNotificationChatModel(Parcel in) {
        title = in.readString();
        meetingId = in.readString();
        from = in.readString();
        localId = in.readString();
        messageType = in.readString();
        messageText = in.readString();
    }

    public static final Creator<PushNotificationChatModel> CREATOR = new Creator<PushNotificationChatModel>() {
        @Override
        public PushNotificationChatModel createFromParcel(Parcel in) {
            return new PushNotificationChatModel(in);
        }

        @Override
        public PushNotificationChatModel[] newArray(int size) {
            return new PushNotificationChatModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(meetingId);
        dest.writeString(from);
        dest.writeString(localId);
        dest.writeString(messageType);
        dest.writeString(messageText);
    }
}
