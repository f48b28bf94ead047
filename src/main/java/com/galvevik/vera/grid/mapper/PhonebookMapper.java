/*
 * Builds the Jackson request bodies for phonebook actions: creating and updating private contacts,
 * creating, renaming and deleting groups, adding or removing group members, ordering groups, and
 * adding or removing favorites. Every method is static, makes its own ObjectMapper and returns a
 * fresh ObjectNode, so calls share no state and may come in any order. Contact bodies nest first
 * name, last name and phone number under a data object, while group and list bodies use the keys
 * declared at the top of the class.
 */
package com.galvevik.vera.grid.mapper;

import com.galvevik.vera.grid.phonebook.PhonebookContact;
import com.galvevik.vera.grid.phonebook.PhonebookGroup;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

public class PhonebookMapper {

    // Contact fields
    private static final String CONTACT_IDS = "contact_ids";

    // Group fields
    private static final String GROUP_ID = "group_id";
    private static final String NAME = "name";
    private static final String ORDER = "order";

    /**
     * The target group's id goes at top level under PhonebookGroup.ID, and only the three listed
     * data fields are sent under PhonebookContact.DATA. A null from getData is written by
     * ObjectNode.put as JSON null, not dropped.
     */
    public static JsonNode mapContactCreatePrivateToJsonNode(String groupID, PhonebookContact contact) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode parent = mapper.createObjectNode();
        parent.put(PhonebookGroup.ID, groupID);

        ObjectNode child = mapper.createObjectNode();
        child.put(PhonebookContact.DATA_FIRST_NAME, contact.getData(PhonebookContact.DATA_FIRST_NAME));
        child.put(PhonebookContact.DATA_LAST_NAME, contact.getData(PhonebookContact.DATA_LAST_NAME));
        child.put(PhonebookContact.DATA_PHONE_NUMBER, contact.getData(PhonebookContact.DATA_PHONE_NUMBER));
        parent.set(PhonebookContact.DATA, child);

        return parent;
    }

    /**
     * Differs from the create body only at top level, where the contact's own id from
     * getValue(PhonebookContact.ID) takes the place of the group id.
     */
    public static JsonNode mapContactUpdatePrivateToJsonNode(PhonebookContact contact) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode parent = mapper.createObjectNode();
        parent.put(PhonebookContact.ID, contact.getValue(PhonebookContact.ID));

        ObjectNode child = mapper.createObjectNode();
        child.put(PhonebookContact.DATA_FIRST_NAME, contact.getData(PhonebookContact.DATA_FIRST_NAME));
        child.put(PhonebookContact.DATA_LAST_NAME, contact.getData(PhonebookContact.DATA_LAST_NAME));
        child.put(PhonebookContact.DATA_PHONE_NUMBER, contact.getData(PhonebookContact.DATA_PHONE_NUMBER));
        parent.set(PhonebookContact.DATA, child);

        return parent;
    }

    public static JsonNode mapGroupCreatePrivateToJsonNode(String name) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode parent = mapper.createObjectNode();
        parent.put(NAME, name);

        return parent;
    }

    /**
     * Uses the GROUP_ID key declared here, not PhonebookGroup.ID as the contact-create body does.
     */
    public static JsonNode mapGroupUpdatePrivateToJsonNode(String groupID, String name) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode parent = mapper.createObjectNode();
        parent.put(GROUP_ID, groupID);

        parent.put(NAME, name);

        return parent;
    }

    public static JsonNode mapGroupDeletePrivateToJsonNode(String groupID) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode parent = mapper.createObjectNode();
        parent.put(GROUP_ID, groupID);

        return parent;
    }

    /**
     * Nothing in the body tells add from remove. UIDs are copied in list order, so ["a","b"] gives
     * contact_ids ["a","b"]. An empty list still sends an empty array, and the list must not be
     * null.
     */
    public static JsonNode mapMemberAddOrRemoveToJsonNode(String groupID, List<String> userUIDs) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode parent = mapper.createObjectNode();
        parent.put(GROUP_ID, groupID);

        ArrayNode array = parent.putArray(CONTACT_IDS);
        for (String uid : userUIDs) {
            array.add(uid);
        }

        return parent;
    }

    /**
     * Array position is the new order; no group id is sent.
     */
    public static JsonNode mapGroupOrder(List<String> uidOrderList) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode parent = mapper.createObjectNode();

        ArrayNode array = parent.putArray(ORDER);
        for (String uid : uidOrderList) {
            array.add(uid);
        }

        return parent;
    }

    /**
     * Same as the member body but without a group id, so only contact_ids is sent.
     */
    public static JsonNode mapFavoriteAddOrRemoveToJsonNode(List<String> userUIDs) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode parent = mapper.createObjectNode();

        ArrayNode array = parent.putArray(CONTACT_IDS);
        for (String uid : userUIDs) {
            array.add(uid);
        }

        return parent;
    }

}
