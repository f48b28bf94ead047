/*
 * Builds Jackson request bodies for chat operations and reads the new chat's id back from a create
 * response. The methods keep no state; each one creates a fresh ObjectMapper and node. Requests
 * that target an existing chat identify it under meeting_id, and edits go under a meta object or,
 * for the favorite flag, a properties object.
 */
package com.galvevik.vera.grid.mapper;

import android.text.TextUtils;

import com.galvevik.vera.grid.chatroom.CHAT_TYPE;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

public class ChatMapper {
    private static final String TYPE = "type";
    private static final String MEMBERS = "members";
    private static final String META = "meta";
    private static final String MEETING_ID = "meeting_id";
    private static final String NAME = "name";
    private static final String RESPONSE = "response";
    private static final String PROPERTIES = "properties";
    private static final String FAVORITE = "favorite";
    private static final String USER_ID = "user_id";
    private static final String USER_IDS = "user_ids";
    private static final String ROLE = "role";
    private static final String MESSAGE_ID = "message_id";

    /**
     * This is a map used for blank chats
     */
    public JsonNode mapChatCreate(CHAT_TYPE type) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode parent = mapper.createObjectNode();
        // Even a blank chat sends an empty meta object alongside its type.
        parent.put(TYPE, type.getType());
        ObjectNode metaNode = mapper.createObjectNode();
        parent.set(META, metaNode);
        return parent;
    }

    /**
     * This method maps a chat object to {@code JsonNode} format
     */
    public JsonNode mapChatCreate(CHAT_TYPE type, List<String> members, String name) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode parent = mapper.createObjectNode();

        ArrayNode membersNode = mapper.createArrayNode();
        ObjectNode metaNode = mapper.createObjectNode();

        // Null or empty names are kept as they are; any other name is trimmed, so "  Team  "
        // becomes "Team".
        name = TextUtils.isEmpty(name) ? name : name.trim();
        for (String member : members) {
            membersNode.add(member);
        }

        // A name made only of spaces is empty after trimming, so meta is sent without a name.
        if (!TextUtils.isEmpty(name)) {
            metaNode.put(NAME, name);
        }

        parent.put(TYPE, type.getType());
        parent.set(MEMBERS, membersNode);
        parent.set(META, metaNode);

        return parent;
    }

    public String mapChatCreateResponse(JsonNode node) {
        // Expects a response object holding meeting_id; if the response key is missing, get
        // returns null and the chained call throws NullPointerException.
        return node.get(RESPONSE).get(MEETING_ID).asText();
    }

    public JsonNode mapChatUpdate(String chatId, Map<String, String> meta) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode parent = mapper.createObjectNode();

        ObjectNode metaNode = mapper.createObjectNode();

        // Every meta entry is copied as a string field under meta; an empty map sends an empty
        // meta object.
        for (String key : meta.keySet()) {
            metaNode.put(key, meta.get(key));
        }

        parent.put(MEETING_ID, chatId);
        parent.set(META, metaNode);

        return parent;
    }

    public JsonNode mapChatNameUpdate(String chatId, String name) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode parent = mapper.createObjectNode();

        ObjectNode metaNode = mapper.createObjectNode();

        name = TextUtils.isEmpty(name) ? name : name.trim();
        // Unlike chat creation, the name is always put, so a null name is sent as a JSON null and
        // an empty one as an empty string.
        metaNode.put(NAME, name);

        parent.put(MEETING_ID, chatId);
        parent.set(META, metaNode);

        return parent;
    }

    public JsonNode mapChatFavoriteUpdate(String chatId, boolean isFavorite) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode parent = mapper.createObjectNode();

        ObjectNode metaNode = mapper.createObjectNode();

        metaNode.put(FAVORITE, isFavorite);

        parent.put(MEETING_ID, chatId);
        // The favorite flag goes under properties, not meta, even though the local variable is
        // called metaNode.
        parent.set(PROPERTIES, metaNode);

        return parent;
    }

    public JsonNode mapChatDelete(String chatId) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode parent = mapper.createObjectNode();

        parent.put(MEETING_ID, chatId);

        return parent;
    }

    /**
     * Delete a message request
     */
    public JsonNode mapChatMessageDelete(String versionId) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode parent = mapper.createObjectNode();

        // The version id is sent under the message_id key.
        parent.put(MESSAGE_ID, versionId);

        return parent;
    }

    public JsonNode mapAddOrRemoveMember(String chatId, String userId) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode parent = mapper.createObjectNode();

        parent.put(MEETING_ID, chatId);
        parent.put(USER_ID, userId);

        return parent;
    }

    public JsonNode mapAddOrRemoveMultipleMembers(String chatId, List<String> userIds) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode parent = mapper.createObjectNode();

        ArrayNode userIdsNode = mapper.createArrayNode();
        // Ids keep the list's order and duplicates; an empty list sends an empty user_ids array.
        for (String userId : userIds) {
            userIdsNode.add(userId);
        }

        parent.put(MEETING_ID, chatId);
        parent.set(USER_IDS, userIdsNode);

        return parent;
    }

    /**
     * Maps a set role request to an ObjectNode
     */
    public JsonNode mapSetRole(String chatId, String userId, String role) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode parent = mapper.createObjectNode();

        parent.put(MEETING_ID, chatId);
        parent.put(USER_ID, userId);
        parent.put(ROLE, role);

        return parent;
    }

    /**
     * Creates an empty get chats node
     */
    public JsonNode mapGetChats() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode parent = mapper.createObjectNode();

        // Fetching chats takes no parameters, so the body is an empty JSON object.
        return parent;
    }

}
