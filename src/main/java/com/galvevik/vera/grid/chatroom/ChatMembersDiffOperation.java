package com.galvevik.vera.grid.chatroom;

import java.util.Map;

/**
 * Members added to a chat by a meeting diff: user id to the member's JSON text.
 */
public class ChatMembersDiffOperation {
    private Map<String, String> members;

    public Map<String, String> getMembers() {
        return members;
    }

    public void setMembers(Map<String, String> members) {
        this.members = members;
    }
}
