/*
 * Models one chat message and maps it to and from the generic GridEntityDTO record kept by the
 * persistence layer. instantiate writes each field under a DB_* key and populateWithData reads the
 * same keys back, so the two must stay in step. Status, Direction and State are stored as their
 * lowercase text and restored by upper-casing that text for valueOf. Equality and hashing rest on
 * the local id, while sorting compares creation timestamps.
 */
package com.galvevik.vera.grid.chat;

import com.galvevik.vera.grid.database.GridEntityDTO;
import com.galvevik.vera.grid.database.PersistableModel;
import com.galvevik.vera.grid.helper.TimeConversionHelper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ChatMessage extends PersistableModel implements Comparable<ChatMessage> {

    public static final String CREATED_AT = "created_at";

    public static final String MESSAGE_TYPE_KEY = "message";
    /**
     * Message type values; isMultimediaMessage treats image, video, audio and file as media, and
     * text and location as not.
     */
    public static final String MESSAGE_TYPE_TEXT = "text";
    public static final String MESSAGE_TYPE_IMAGE = "image";
    public static final String MESSAGE_TYPE_VIDEO = "video";
    public static final String MESSAGE_TYPE_FILE = "file";
    public static final String MESSAGE_TYPE_AUDIO = "audio";
    public static final String MESSAGE_TYPE_LOCATION = "location";

    /**
     * Values that may appear in the flags list; hasBeenEdited looks for the edited one.
     */
    public static final String MESSAGE_FLAG_EDITED = "edited";
    public static final String MESSAGE_FLAG_DELETED = "deleted";

    public static final String TYPE = "type";
    public static final String ID = "id";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String LOCAL_ID = "local_id";
    public static final String FLAGS = "flags";
    public static final String DATA = "data";
    public static final String CONTENT = "content";

    public static final String MESSAGE_TYPE = "message_type";
    public static final String MESSAGE_DATA ="message_data";
    private static final String DB_DIRECTION = "direction";
    private static final String DB_STATUS = "status";
    private static final String DB_STATE = "state";
    private static final String DB_FLAGS = "flags";
    public static final String DB_CREATED_AT = "created_at";
    public static final String DB_ROOM_ID = "room_id";
    private static final String DB_DURATION = "duration";

    public static final String SEEN = "seen";
    public static final String SENT = "sent";
    public static final String SENDING = "sending";

    public static final String TYPE_MESSAGE = "message";
    private static final String DB_ID = "id";
    private static final String DB_TO = "to";
    private static final String DB_FROM = "from";
    private static final String DB_LOCAL_ID = "local_id";
    private static final String DB_MESSAGE_TYPE = "message_type";
    private static final String DB_MESSAGE_DATA = "message_data";
    public static final String CHAT_MESSAGE_DB = "chat_message_db";

    private String roomId;
    private String serverId; // id field from server
    private String to;
    private String fromId;
    /**
     * Client-side identity used by equals and hashCode; hashCode parses it as a UUID.
     */
    private String localId;
    private String messageType;
    /**
     * Timestamp text that compareTo parses with TimeConversionHelper.parseDateToMillis; a null
     * value sorts after dated messages.
     */
    private String createdAt;
    private ChatMessage.Direction direction;
    private ChatMessage.Status status;
    /**
     * Starts as DEFAULT, unlike status and direction, which have no initial value.
     */
    private ChatMessage.State state= ChatMessage.State.DEFAULT;
    /**
     * Persisted under the "duration" key.
     */
    private int fileDuration;
    /**
     * Not written by instantiate, so transfer progress lives only in memory and is lost on reload.
     */
    private int progress;
    /**
     * A null value marks the message as deleted (see isDeleted) and is stored as a null map.
     */
    private ChatMessageData chatMessageData;
    /**
     * Flag strings such as MESSAGE_FLAG_EDITED; may be null.
     */
    private List<String> flags;

    @Override
    public GridEntityDTO instantiate() {
        // Extends the record built by the base class, adding each message field under its DB_*
        // key; enums go in as their lowercase toString text.
        GridEntityDTO entityDTO = super.instantiate();
        entityDTO.putDataString(DB_ROOM_ID, this.roomId);
        entityDTO.putDataString(DB_TO, this.to);
        entityDTO.putDataString(DB_ID, this.serverId);
        entityDTO.putDataString(DB_FROM, this.fromId);
        entityDTO.putDataString(DB_STATUS, this.status.toString());
        entityDTO.putDataStringList(DB_FLAGS, this.flags);
        entityDTO.putDataString(DB_CREATED_AT, this.createdAt);
        entityDTO.putDataString(DB_LOCAL_ID, this.localId);
        entityDTO.putDataString(DB_MESSAGE_TYPE, this.messageType);
        // Message data is flattened to a string map by serialize; a deleted message with null data
        // stores null.
        entityDTO.putDataStringMap(DB_MESSAGE_DATA, this.chatMessageData == null ? null : this.chatMessageData.serialize());
        entityDTO.putDataString(DB_DIRECTION, this.direction.toString());
        entityDTO.putDataString(DB_STATE, this.state.toString());
        entityDTO.putDataInt(DB_DURATION, this.fileDuration);

        return entityDTO;
    }

    @Override
    public ChatMessage populateWithData(GridEntityDTO gridEntityDTO)  {
        // Reads back the keys instantiate wrote. Stored enum text such as "sent" is upper-cased to
        // "SENT" so valueOf finds the constant.
        super.populateWithData(gridEntityDTO);
        setRoomId(gridEntityDTO.getDataString(DB_ROOM_ID));
        setTo(gridEntityDTO.getDataString(DB_TO));
        setServerId(gridEntityDTO.getDataString(DB_ID));
        setFromId(gridEntityDTO.getDataString(DB_FROM));
        setStatus(Status.valueOf(gridEntityDTO.getDataString(DB_STATUS).toUpperCase()));
        setFlags(gridEntityDTO.getDataStringList(DB_FLAGS));
        setCreatedAt(gridEntityDTO.getDataString(DB_CREATED_AT));
        setLocalId(gridEntityDTO.getDataString(DB_LOCAL_ID));
        setMessageType(gridEntityDTO.getDataString(DB_MESSAGE_TYPE));
        // A null map restores null data, so a deleted message is still deleted after a reload.
        Map<String, String> data = gridEntityDTO.getDataStringMap(DB_MESSAGE_DATA);
        setChatMessageData(data == null ? null : ChatMessageData.deserialize(data));
        setDirection(Direction.valueOf(gridEntityDTO.getDataString(DB_DIRECTION).toUpperCase()));
        setState(State.valueOf(gridEntityDTO.getDataString(DB_STATE).toUpperCase()));
        setFileDuration(gridEntityDTO.getDataInteger(DB_DURATION));
        // Returns this so the filled instance can be used in the same expression.
        return this;
    }


    @Override
    public String getIdentifier() {
        // Entity tag under which every chat message is stored; ChatMessageProvider queries and
        // nukes rows by this value.
        return CHAT_MESSAGE_DB;
    }

    public ChatMessage() {
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getLocalId() {
        return localId;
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

    public ChatMessageData getChatMessageData() {
        return chatMessageData;
    }

    public void setChatMessageData(ChatMessageData chatMessageData) {
        this.chatMessageData = chatMessageData;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public void setFlags(List<String> flags) {
        this.flags = flags;
    }

    public List<String> getFlags() {
        return this.flags;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getFileDuration() {
        return fileDuration;
    }

    public void setFileDuration(int fileDuration) {
        this.fileDuration = fileDuration;
    }

    /**
     * Needs a non-null message type; only image, video, audio and file return true.
     */
    public boolean isMultimediaMessage() {
        return messageType.equals(MESSAGE_TYPE_IMAGE) || messageType.equals(MESSAGE_TYPE_VIDEO) || messageType.equals(MESSAGE_TYPE_AUDIO) || messageType.equals(MESSAGE_TYPE_FILE);
    }

    public boolean hasBeenDownloaded() {
        // Only the COMPLETE and PLAYING states count as downloaded; DOWNLOADING,
        // WAITING_FOR_DOWNLOAD and the rest return false.
        return this.state == State.COMPLETE || this.state == State.PLAYING;
    }

    public boolean hasBeenEdited() {
        // A null flags list counts as not edited.
        List<String> flags = this.flags;
        if (flags != null) {
            for (String flag : flags) {
                if (MESSAGE_FLAG_EDITED.equals(flag)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasFailedToSend() {
        // Only the ERROR status counts as a failed send.
        return this.status.equals(Status.ERROR);
    }

    public boolean isDeleted() {
        // Deletion is read from missing message data, not from the deleted flag.
        return this.chatMessageData == null;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || getClass() != other.getClass()) {
            return false;
        } else {
            // Equality uses only the local id, so two copies of one message with different content
            // compare equal. ChatMessageProvider's contains and indexOf rely on this to find the
            // cached copy to update.
            return ((ChatMessage) other).getLocalId().equals(this.getLocalId());
        }
    }

    @Override
    public String getName() {
        return getIdentifier();
    }


    @Override
    public int hashCode() {
        // Parses the local id as a UUID, so it must be non-null UUID text for hashing to work.
        return UUID.fromString(this.getLocalId()).hashCode();
    }

    @Override
    public int compareTo(ChatMessage o) {
        // Orders by creation time, oldest first, with undated messages after dated ones. For
        // example, timestamps that parse to 1000 and 2000 millis give a negative result, placing
        // the 1000 message first.
        String createdAt1 = this.getCreatedAt();
        String createdAt2 = o.getCreatedAt();

        if (createdAt1 == null && createdAt2 == null) {
            return 0;
        } else if (createdAt1 == null) {
            return 1;
        } else if (createdAt2 == null) {
            return -1;
        }

        Long date1 = TimeConversionHelper.parseDateToMillis(createdAt1);
        Long date2 = TimeConversionHelper.parseDateToMillis(createdAt2);
        return Long.compare(date1, date2);
    }

    /**
     * The lowercase text is what instantiate stores and what populateWithData upper-cases back to
     * the constant name.
     */
    public enum Status {
        SENDING("sending"),
        SENT("sent"),
        SEEN("seen"),
        ERROR("error");

        private final String text;

        Status(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public enum Direction {
        INCOMING("incoming"),
        OUTGOING("outgoing");

        private final String text;

        Direction(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }


    /**
     * Transfer and playback state of the message's media, stored as lowercase text like the other
     * enums.
     */
    public enum State {
        DEFAULT("default"),
        WAITING_FOR_DOWNLOAD("waiting_for_download"),
        DOWNLOADING("downloading"),
        UPLOADING("uploading"),
        COMPLETE("complete"),
        PLAYING("playing");

        private final String text;

        State(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
