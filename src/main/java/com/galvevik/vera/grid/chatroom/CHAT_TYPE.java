/*
 * Chat room kinds, each carrying the lowercase string that getType returns.
 */
package com.galvevik.vera.grid.chatroom;

public enum CHAT_TYPE {
    DIRECT("direct"),
    PRIVATE("private"),
    PUBLIC("public"),
    CONFERENCE("conference");
    private String type;

    CHAT_TYPE(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
