package com.galvevik.vera.grid.model.chat;

/**
 * The reply to joining a chat room: the user's member id in the room and the room's meeting id.
 */
public class ChatRoomJoinPayload {

    private String memberId;
    private String meetingId;

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }
}
