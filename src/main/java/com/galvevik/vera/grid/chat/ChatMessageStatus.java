package com.galvevik.vera.grid.chat;

/**
 * A chat:message_status event: the server id of a message and its new status.
 */
public class ChatMessageStatus {

    private String status;
    private String statusId;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }
}
