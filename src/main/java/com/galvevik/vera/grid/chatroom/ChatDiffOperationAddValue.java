package com.galvevik.vera.grid.chatroom;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * A chat added by a meeting diff. Gson-mapped; members are skipped by Gson (each member is kept as
 * its JSON text, set by ChatDiffAddDeserializer).
 */
public class ChatDiffOperationAddValue {
    private String type;
    private String role;
    @SerializedName("present_from")
    private String presentFrom;
    @SerializedName("meta")
    private MetaData metaData;
    private transient Map<String, String> members;
    @SerializedName("last_read_message_id")
    private String lastMessageReadId;
    @SerializedName("last_message")
    private ChatLastMessage lastMessage;
    @SerializedName("unread_messages")
    private int unreadMessageCount;
    private Properties properties;

    public String getType() {
        return type;
    }

    public String getRole() {
        return role;
    }

    public String getPresentFrom() {
        return presentFrom;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public Map<String, String> getMembers() {
        return members;
    }

    public void setMembers(Map<String, String> members) {
        this.members = members;
    }

    public String getLastMessageReadId() {
        return lastMessageReadId;
    }

    public ChatLastMessage getLastMessage() {
        return lastMessage;
    }

    /**
     * The flags of the last message, as the full chat list stores them; null without one.
     */
    public List<String> getFlags() {
        return lastMessage == null ? null : lastMessage.getFlags();
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public Properties getProperties() {
        return properties;
    }

    public static class MetaData {
        private String name;

        public String getName() {
            return name;
        }
    }

    /**
     * favorite and mute are kept as text ("true"/"false").
     */
    public static class Properties {
        private String favorite;
        private String mute;

        public String getFavorite() {
            return favorite;
        }

        public String getMute() {
            return mute;
        }
    }
}
