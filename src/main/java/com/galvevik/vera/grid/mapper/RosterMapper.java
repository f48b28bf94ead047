/*
 * Builds the JSON request bodies for roster group and favorite operations as Jackson ObjectNodes.
 * Each static method creates a fresh node, writes the field names held in the constants and
 * returns it without further checks. Nothing is shared between calls, so they can be made in any
 * order.
 */
package com.galvevik.vera.grid.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

public class RosterMapper {
    public static final String GROUP_ID = "group_id";
    public static final String NAME = "name";
    public static final String USER_IDS = "user_ids";
    public static final String ORDER = "order";

    public static JsonNode mapGroupCreatePrivateToJsonNode(String name) {
        ObjectNode localNode = new ObjectMapper().createObjectNode();
        localNode.put(NAME, name);
        return localNode;
    }

    public static JsonNode mapGroupUpdatePrivateToJsonNode(String groupId, String name) {
        ObjectNode localNode = new ObjectMapper().createObjectNode();
        localNode.put(GROUP_ID, groupId);
        localNode.put(NAME, name);
        return localNode;
    }

    public static JsonNode mapGroupDeletePrivateToJsonNode(String groupId) {
        ObjectNode localNode = new ObjectMapper().createObjectNode();
        localNode.put(GROUP_ID, groupId);
        return localNode;
    }

    /**
     * Writes group_id plus a user_ids array that keeps the list order and any duplicates; an empty
     * list gives an empty array, and a null list fails in the loop with NullPointerException.
     */
    public static JsonNode mapMemberAddOrRemoveToJsonNode(String groupId, List<String> users) {
        ObjectNode localNode = new ObjectMapper().createObjectNode();
        localNode.put(GROUP_ID, groupId);
        ArrayNode root = localNode.putArray(USER_IDS);
        for (String userId : users) {
            root.add(userId);
        }
        return localNode;
    }

    /**
     * Builds the same user_ids array as the member form but with no group_id, so ["a","b"] becomes
     * {"user_ids":["a","b"]}.
     */
    public static JsonNode mapFavoriteAddOrRemoveToJsonNode(List<String> users) {
        ObjectNode localNode = new ObjectMapper().createObjectNode();
        ArrayNode root = localNode.putArray(USER_IDS);
        for (String userId : users) {
            root.add(userId);
        }
        return localNode;
    }

    /**
     * Each id's position in the array is the order that is sent, so the caller's list order is the
     * result.
     */
    public static JsonNode mapGroupOrder(List<String> groupIds) {
        ObjectNode localNode = new ObjectMapper().createObjectNode();
        ArrayNode root = localNode.putArray(ORDER);
        for (String groupId : groupIds) {
            root.add(groupId);
        }
        return localNode;
    }

}
