/*
 * Gson-mapped model of a chat's latest message, nested as content, then data, then message data,
 * and read only through getters.
 */
package com.galvevik.vera.grid.chatroom;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChatLastMessage {
    /**
     * SerializedName maps the snake_case JSON keys. Fields without it, such as flags, from and
     * zoom, are matched by Gson's field naming policy.
     */
    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("message_id")
    private String messageId;

    @SerializedName("content")
    private Content content;
    /**
     * Null when the JSON has no flags key, not an empty list.
     */
    private List<String> flags;

    private String from;

    public String getFrom() {
        return from;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getMessageId() {
        return messageId;
    }



    public Content getContent() {
        return content;
    }

    public List<String> getFlags() {
        return flags;
    }

    public class Content {
        private String type;
        private Data data;

        public String getType() {
            return type;
        }

        public Data getData() {
            return data;
        }
    }

    public class Data {
        @SerializedName("message_type")
        private String messageType;
        @SerializedName("local_id")
        private String localId;
        @SerializedName("message_data")
        private MessageData data;

        public MessageData getMessageData() {
            return data;
        }

        public String getMessageType() {
            return messageType;
        }

        public String getLocalId() {
            return localId;
        }
    }

    public class MessageData {
        @SerializedName("text")
        private String text;

        @SerializedName("file_service_id")
        private String fileServiceId;

        /**
         * Coordinates, zoom and size are primitives, so a missing key leaves them at 0 rather than
         * null; a text message reads as location 0,0.
         */
        @SerializedName("longitude")
        private double longitude;
        @SerializedName("latitude")
        private double latitude;

        private int zoom;
        private int size;
        private String type;

        public String getText() {
            return text;
        }

        public int getZoom() {
            return zoom;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public String getType() {
            return type;
        }

        public int getSize() {
            return size;
        }

        public String getFileServiceId() {
            return fileServiceId;
        }
    }
}
