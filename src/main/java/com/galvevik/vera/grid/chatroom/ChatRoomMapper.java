/*
 * Builds ChatRoom objects from a JSON object whose field names are chat ids, and applies add,
 * update and remove diff operations to an existing ChatRoomList in place. Parsing flattens nested
 * objects into dotted field keys such as "lastMessage.from". Member entries are kept as JSON text
 * keyed by the member field name plus the member id, and flag arrays become a string list.
 * performChatDiffOperation runs the add, update and remove helpers in that order and merges the
 * chats each one touched into a single DiffResult. The two static helpers at the end re-parse that
 * stored JSON text with Gson for flag and member updates.
 */
package com.galvevik.vera.grid.chatroom;

import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.grid.DiffOperationData;
import com.galvevik.vera.grid.chatroom.client.ChatRoomList;
import com.galvevik.vera.grid.chatroom.client.ChatRoomListDefault;
import com.galvevik.vera.grid.mapper.JsonMapper;
import com.galvevik.vera.grid.roster.diff.DiffResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A single-constant enum, so MAP works as a singleton mapper; all parsing and diff logic lives in
 * the constant's body, and only the two static helpers are shared.
 */
public enum ChatRoomMapper implements JsonMapper<ChatRoomList>, DiffChatRoomMapper {

    MAP {

        // Log tag used by the debug and error logging in the diff helpers.
        private final String tag = ChatRoomMapper.class.getSimpleName();

        // The result is always a new list: every top-level field of the node is one chat, so
        // {"c1":{"type":"group"}} yields one ChatRoom with chat id "c1" and field "type" =
        // "group".
        @Override
        public ChatRoomListDefault fromJson(JsonNode jsonNode) throws IllegalStateException, IllegalArgumentException {

            ChatRoomListDefault chatList = new ChatRoomListDefault();
            chatList.addChats(parseChats(jsonNode));
            return chatList;
        }

        @Override
        public JsonNode toJson(ChatRoomList object) throws IllegalStateException, IllegalArgumentException {
            // Only deserialization is supported; any call to this method throws, so callers must
            // not round-trip a ChatRoomList back to JSON through this mapper.
            throw new IllegalStateException("Json serialization not supported for this type of data.");
        }

        // Chats are returned in the order Jackson yields the field names; a node with no fields
        // (an empty object, or an array or scalar, whose fieldNames iterator is empty) gives an
        // empty list.
        private List<ChatRoom> parseChats(JsonNode jsonNode) {
            List<ChatRoom> chats = new ArrayList<>();
            Iterator<String> chatIds = jsonNode.fieldNames();
            while (chatIds.hasNext()) {
                String chatId = chatIds.next();
                JsonNode chatNode = jsonNode.get(chatId);
                ChatRoom chatRoom = new ChatRoom();
                // The id comes from the enclosing key, not from the chat body, so a chat body
                // never has to repeat its own id.
                chatRoom.setFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID, chatId);
                // Recursion starts with an empty prefix so top-level fields keep their plain names
                // and only nested ones get dotted keys.
                parseChatsRecursive(chatNode, chatRoom, "");
                chats.add(chatRoom);
            }
            return chats;
        }

        // Flattens nested fields into dotted keys; members and flags are stored separately.
        private void parseChatsRecursive(JsonNode jsonNode, ChatRoom chatRoom, String fieldKey) {
            // Each level appends "name." to the prefix; for example
            // {"lastMessage":{"content":{"type":"text"}}} ends up as the single field
            // "lastMessage.content.type" = "text".
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = jsonNode.get(fieldName);
                // Scalars are stored as text. A JSON null is also a value node, so it clears the
                // field rather than storing the text "null".
                if (fieldNode.isNull()) {
                    chatRoom.clearFieldValue(fieldKey + fieldName);
                } else if (fieldNode.isValueNode()) {
                    chatRoom.setFieldValue(fieldKey + fieldName, fieldNode.asText());
                } else if (fieldName.contains("members")) {
                    // Reached only for container nodes whose name contains "members", since
                    // scalars were handled above. Each member's whole subtree is stored as JSON
                    // text, e.g. "members.u1" → {"role":"admin"}, which updateMemberValue later
                    // parses and rewrites.
                    Iterator<String> memberIds = fieldNode.fieldNames();
                    while (memberIds.hasNext()) {
                        String memberId = memberIds.next();
                        chatRoom.addMember(fieldName + "." + memberId, fieldNode.get(memberId).toString());
                    }
                } else if (fieldName.contains("flags")) {
                    // A flags array is turned back into JSON text and handed to updateFlagsValue;
                    // a flags object that is not an array resets the flags to null instead.
                    if (fieldNode.isArray()) {
                        updateFlagsValue(fieldNode.toString(), chatRoom);
                    } else {
                        chatRoom.setLastMessageFlags(null);
                    }
                } else {
                    // Any other object is descended into with a longer prefix; arrays landing here
                    // have no field names, so their contents are dropped.
                    parseChatsRecursive(fieldNode, chatRoom, fieldKey + fieldName + ".");
                }
            }
        }

        //region -------------------------------Diff Logic Region

        @Override
        public DiffResult<ChatRoom> performChatDiffOperation(DiffChatRoomOperation diffOperation, ChatRoomList chatRoomList)
                throws IllegalStateException, IllegalArgumentException {
            // The order add → update → remove matters: an update in the same operation can target
            // a chat added just before, and removals see the result of both.
            DiffResult<ChatRoom> diffResult = new DiffResult<>();
            List<ChatRoom> added = new LinkedList<>();
            List<ChatRoom> updated = new LinkedList<>();
            List<ChatRoom> removed = new LinkedList<>();

            // A null list skips that step, but an empty list still calls its helper, which then
            // reports no success.
            if (diffOperation.getAdded() != null) {
                DiffResult<ChatRoom> addedDiffResult = addChatData(diffOperation.getAdded(), chatRoomList);
                if (addedDiffResult.isSuccess()) {
                    // On success addChatData always puts both the ADDED and UPDATED keys, possibly
                    // with empty lists, so neither get here returns null.
                    added.addAll(addedDiffResult.getAffected().get(DiffResult.DIFF_TYPE.ADDED));
                    updated.addAll(addedDiffResult.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
                }
            }

            if (diffOperation.getUpdated() != null) {
                DiffResult<ChatRoom> updatedDiffResult = updateChatData(diffOperation.getUpdated(), chatRoomList);
                if (updatedDiffResult.isSuccess()) {
                    // updateChatData only ever fills UPDATED, so that is the only category read
                    // from it.
                    updated.addAll(updatedDiffResult.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
                }
            }

            if (diffOperation.getRemoved() != null) {
                DiffResult<ChatRoom> removedDiffResult = removeChatData(diffOperation.getRemoved(), chatRoomList);
                if (removedDiffResult.isSuccess()) {
                    removed.addAll(removedDiffResult.getAffected().get(DiffResult.DIFF_TYPE.REMOVED));
                    // Removing a whole chat counts as REMOVED, while clearing some of its fields
                    // counts as UPDATED. A chat can therefore appear in updated more than once
                    // across the three steps.
                    updated.addAll(removedDiffResult.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
                }
            }

            // Empty categories are left out, so consumers only see keys that have at least one
            // chat.
            if (!added.isEmpty()) { diffResult.getAffected().put(DiffResult.DIFF_TYPE.ADDED, added); }
            if (!updated.isEmpty()) { diffResult.getAffected().put(DiffResult.DIFF_TYPE.UPDATED, updated); }
            if (!removed.isEmpty()) { diffResult.getAffected().put(DiffResult.DIFF_TYPE.REMOVED, removed); }

            // Success is set only when some category is non-empty; otherwise the fresh,
            // unsuccessful result is returned even if the operation carried data.
            if (!diffResult.getAffected().isEmpty()) {
                diffResult.setSuccess(true);
            }

            return diffResult;
        }

        /**
         * Method for processing of data parsed from json add Chat diff operation, which adding new chat to the chatList.
         * Actual data are in path <b>chatId</b> and <b>value</b>, where 'value' is
         * the instance of <b>ChatDiffOperationAddValue</b> with stored information about a chat.
         *
         * @param diffOperationData data of add Chat diff operation, includes new diff data
         * @param chatList          instance of ChatRoomList class provided for diff operation
         * @throws IllegalStateException raised as helping message when needed.
         */
        private DiffResult<ChatRoom> addChatData(List<DiffOperationData<ChatDiffOperationAddValueHolder>> diffOperationData, ChatRoomList chatList)
                throws IllegalStateException {

            // Stays the default result when the input list is empty or no entry touched a chat.
            DiffResult<ChatRoom> diffResult = new DiffResult<>();

            if (!diffOperationData.isEmpty()) {
                List<ChatRoom> added = new LinkedList<>();
                List<ChatRoom> updated = new LinkedList<>();

                // Each entry holds one of three payloads, checked in this order: a full chat to
                // add, a new last message, or new members. The first non-null one decides the
                // branch, and an entry with none of them is ignored.
                for (DiffOperationData<ChatDiffOperationAddValueHolder> operationData : diffOperationData) {

                    if (operationData.getValue().getChatDiffOperationAddValue() != null) {

                        ChatDiffOperationAddValue data = operationData.getValue().getChatDiffOperationAddValue();
                        ChatRoom chatInstance = new ChatRoom();

                        // The first path element is the chat id, so the path must not be empty;
                        // get(0) on an empty list throws.
                        String chatId = operationData.getPath().get(0);
                        // A null id clears the field here and then makes validate below throw, so
                        // a chat without an id never reaches addChat.
                        if (chatId != null) {
                            chatInstance.setFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID, chatId);
                        } else {
                            chatInstance.clearFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID);
                        }

                        String type = data.getType();
                        if (type != null) {
                            chatInstance.setFieldValue(ChatRoom.CHAT_FIELD_TYPE, type);
                        } else {
                            chatInstance.clearFieldValue(ChatRoom.CHAT_FIELD_TYPE);
                        }

                        String role = data.getRole();
                        if (role != null) {
                            chatInstance.setFieldValue(ChatRoom.CHAT_FIELD_ROLE, role);
                        } else {
                            chatInstance.clearFieldValue(ChatRoom.CHAT_FIELD_ROLE);
                        }

                        String presentFrom = data.getPresentFrom();
                        if (presentFrom != null) {
                            chatInstance.setFieldValue(ChatRoom.CHAT_FIELD_PRESENT_FROM, presentFrom);
                        } else {
                            chatInstance.clearFieldValue(ChatRoom.CHAT_FIELD_PRESENT_FROM);
                        }

                        if (data.getMetaData() != null) {
                            String chatName = data.getMetaData().getName();
                            if (chatName != null) {
                                chatInstance.setFieldValue(ChatRoom.CHAT_FIELD_CHAT_NAME, chatName);
                            } else {
                                chatInstance.clearFieldValue(ChatRoom.CHAT_FIELD_CHAT_NAME);
                            }
                        } else {
                            chatInstance.clearFieldValue(ChatRoom.CHAT_FIELD_CHAT_NAME);
                        }

                        if (data.getMembers() != null) {
                            // add val to field members
                            for (Map.Entry<String, String> member : data.getMembers().entrySet()) {
                                // Keys get the "members." prefix so they match the keys
                                // parseChatsRecursive and updateMemberValue use; the values are
                                // stored as given.
                                chatInstance.addMember("members." + member.getKey(), member.getValue());
                            }
                        } else {
                            chatInstance.clearMembers();
                        }

                        String lastReadMessage = data.getLastMessageReadId();

                        if (lastReadMessage != null) {
                            chatInstance.setFieldValue(ChatRoom.CHAT_FIELD_LAST_READ_MESSAGE_ID, lastReadMessage);
                        } else {
                            chatInstance.clearFieldValue(ChatRoom.CHAT_FIELD_LAST_READ_MESSAGE_ID);
                        }

                        ChatLastMessage message = data.getLastMessage();

                        if (message != null) {
                            String lastMessageFrom = message.getFrom();
                            if (lastMessageFrom != null) {
                                chatInstance.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_FROM, lastMessageFrom);
                            } else {
                                chatInstance.clearFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_FROM);
                            }

                            String lastMessageCreatedAt = message.getCreatedAt();
                            if (lastMessageCreatedAt != null) {
                                chatInstance.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_CREATED_AT, lastMessageCreatedAt);
                            } else {
                                chatInstance.clearFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_CREATED_AT);
                            }

                            String lastMessageId = message.getMessageId();
                            if (lastMessageId != null) {
                                chatInstance.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_ID, lastMessageId);
                            } else {
                                chatInstance.clearFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_ID);
                            }

                            // When content is null, the text, type and local-id fields are neither
                            // set nor cleared; otherwise each missing link in content → data →
                            // messageData clears its field.
                            if (message.getContent() != null) {
                                ChatLastMessage.Data contentData = message.getContent().getData();
                                ChatLastMessage.MessageData messageData = (contentData == null) ? null : contentData.getMessageData();
                                String lastMessageText = (messageData == null) ? null : messageData.getText();
                                if (lastMessageText != null) {
                                    chatInstance.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TEXT, lastMessageText);
                                } else {
                                    chatInstance.clearFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TEXT);
                                }

                                String lastMessageType = (contentData == null) ? null : contentData.getMessageType();
                                if (lastMessageType != null) {
                                    chatInstance.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TYPE, lastMessageType);
                                } else {
                                    chatInstance.clearFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TYPE);
                                }

                                String lastMessageLocalId = (contentData == null) ? null : contentData.getLocalId();
                                if (lastMessageLocalId != null) {
                                    chatInstance.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_LOCAL_ID, lastMessageLocalId);
                                } else {
                                    chatInstance.clearFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_LOCAL_ID);
                                }
                            }
                        }

                        // Flags are passed through unchanged, so a null list from the payload
                        // clears them.
                        chatInstance.setLastMessageFlags(data.getFlags());

                        // The count is a primitive int, so it is always written, as text: 3
                        // becomes "3".
                        int unreadMessageCount = data.getUnreadMessageCount();
                        chatInstance.setFieldValue(ChatRoom.CHAT_FIELD_UNREAD_MESSAGES_COUNT, String.valueOf(unreadMessageCount));

                        bindFields(data, chatInstance);

                        // Validation runs before the chat is added, so an id-less chat throws
                        // here. Any entries processed earlier in the loop have already changed the
                        // list.
                        validate(chatInstance);
                        chatList.addChat(chatInstance);
                        added.add(chatInstance);

                    } else if (operationData.getValue().getChatDiffOperationLastMessageValue() != null) {

                        // This branch only updates a chat already in the list; if no chat has the
                        // path's id, nothing changes and nothing is reported.
                        ChatLastMessage data = operationData.getValue().getChatDiffOperationLastMessageValue();

                        // Unlike the add branch, the id is used directly in equals, so a null
                        // first path element fails with a NullPointerException.
                        String chatId = operationData.getPath().get(0);

                        Collection<ChatRoom> chats = chatList.getChatRooms();

                        // A linear scan that stops at the first chat with a matching id.
                        for (ChatRoom chat : chats) {
                            if (chatId.equals(chat.getFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID))) {
                                // applyLastMessage replaces every last-message field and the
                                // flags, clearing any the new message lacks, so stale text from an
                                // older message is not kept.
                                applyLastMessage(chat, data);
                                validate(chat);
                                chatList.updateChat(chat);
                                updated.add(chat);
                                break;
                            }
                        }

                    } else if (operationData.getValue().getChatMembersDiffOperation() != null) {

                        ChatMembersDiffOperation data = operationData.getValue().getChatMembersDiffOperation();

                        String chatId = operationData.getPath().get(0);

                        Collection<ChatRoom> chats = chatList.getChatRooms();

                        for (ChatRoom chat : chats) {
                            if (chatId.equals(chat.getFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID))) {

                                // Members are merged by key: ones with new keys are added, and
                                // ones not mentioned are left in place. getMembers must be
                                // non-null here.
                                for (Map.Entry<String, String> member : data.getMembers().entrySet()) {
                                    chat.addMember("members." + member.getKey(), member.getValue());
                                }

                                validate(chat);

                                chatList.updateChat(chat);

                                updated.add(chat);
                                break;
                            }
                        }
                    }
                }

                // Both keys are always put together, even when one list is empty, which is what
                // lets performChatDiffOperation read both without null checks.
                if (!added.isEmpty() || !updated.isEmpty()) {
                    Map<DiffResult.DIFF_TYPE, List<ChatRoom>> diffAffected = new LinkedHashMap<>();
                    diffAffected.put(DiffResult.DIFF_TYPE.ADDED, added);
                    diffAffected.put(DiffResult.DIFF_TYPE.UPDATED, updated);
                    return new DiffResult<>(diffAffected);
                }

            }

            return diffResult;
        }

        /**
         * Method for processing of data parsed from json updated chatData diff operation, which updating
         * existing chat data in the chatList. Updating operation may comprise updating member data,
         * default variables value of chat, etc.
         *
         * @param updatedDiffOperationData data of update chatData diff operation, includes diff data
         * @param chatList                 instance of ChatRoomList class provided for diff operation
         * @throws IllegalStateException if a path is null or has less than 2 items.
         */
        private DiffResult<ChatRoom> updateChatData(List<DiffOperationData<String>> updatedDiffOperationData,
                ChatRoomList chatList) {

            // Every entry must target one chat field; results build up over all entries in the
            // list.
            DiffResult<ChatRoom> diffResult = new DiffResult<>();

            List<ChatRoom> updated = new LinkedList<>();

            for (DiffOperationData<String> diffOperationData : updatedDiffOperationData) {

                // A valid path is the chat id plus at least one key part, e.g. ["c1",
                // "lastMessage", "text"].
                if (diffOperationData.getPath() == null || diffOperationData.getPath().size() < 2) {
                    throw new IllegalStateException("Path is null or less than 2 items contained.");
                }

                // remove(0) takes the id out of the operation's own path list, so after this line
                // that list holds only the key parts.
                String chatId = diffOperationData.getPath().remove(0);

                StringBuilder keyStringBuilder = new StringBuilder();

                // Joins the rest of the path with dots and no trailing dot: ["lastMessage",
                // "text"] → "lastMessage.text".
                int keyIndex = 0;
                for (String keyPart : diffOperationData.getPath()) {
                    keyStringBuilder.append(keyPart);

                    int keySize = diffOperationData.getPath().size();

                    if (keyIndex++ < keySize - 1) {
                        keyStringBuilder.append(".");
                    }
                }

                String key = keyStringBuilder.toString();

                Log.d(tag, "updateChatData: " + key);

                Collection<ChatRoom> chatRooms = chatList.getChatRooms();

                // There is no break, so every chat sharing the id is updated and reported.
                for (ChatRoom chat : chatRooms) {
                    String thisChatId = chat.getFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID);
                    if (chatId.equals(thisChatId)) {

                        String value = diffOperationData.getValue();

                        // Only an exact match replaces the whole last message, whose value is JSON
                        // text parsed by Gson; longer keys fall through to the per-field chain
                        // below.
                        if (ChatRoom.CHAT_FIELD_LAST_MESSAGE.equals(key)) {
                            ChatLastMessage message = new Gson().fromJson(value, ChatLastMessage.class);
                            applyLastMessage(chat, message);
                        } else {
                            // Each test uses contains, so the first constant found anywhere in the
                            // key decides which field is set. A key containing more than one of
                            // them takes the earlier branch, and the order of this chain therefore
                            // matters.
                            if (key.contains(ChatRoom.CHAT_FIELD_LAST_MESSAGE_LOCAL_ID)) {
                                chat.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_LOCAL_ID, value);
                            } else if (key.contains(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TEXT)) {
                                chat.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TEXT, value);
                            } else if (key.contains(ChatRoom.CHAT_FIELD_LAST_MESSAGE_CREATED_AT)) {
                                chat.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_CREATED_AT, value);
                            } else if (key.contains(ChatRoom.CHAT_FIELD_LAST_MESSAGE_ID)) {
                                chat.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_ID, value);
                            } else if (key.contains(ChatRoom.CHAT_FIELD_LAST_MESSAGE_FROM)) {
                                chat.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_FROM, value);
                            } else if (key.contains(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TYPE)) {
                                chat.setFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TYPE, value);
                            } else if (key.contains(ChatRoom.CHAT_FIELD_LAST_READ_MESSAGE_ID)) {
                                chat.setFieldValue(ChatRoom.CHAT_FIELD_LAST_READ_MESSAGE_ID, value);
                            } else if (key.contains(ChatRoom.CHAT_FIELD_UNREAD_MESSAGES_COUNT)) {
                                chat.setFieldValue(ChatRoom.CHAT_FIELD_UNREAD_MESSAGES_COUNT, value);
                            } else if (key.contains(ChatRoom.CHAT_FIELD_CHAT_NAME)) {
                                chat.setFieldValue(ChatRoom.CHAT_FIELD_CHAT_NAME, value);
                            } else if (key.contains(ChatRoom.CHAT_FIELD_MEMBERS)) {
                                //key example members.<member id>.presence

                                updateMemberValue(key, value, chat);

                            } else if (key.contains(ChatRoom.CHAT_FIELD_ROLE)) {

                                Log.e(tag, "key: " + key);

                                chat.setFieldValue(ChatRoom.CHAT_FIELD_ROLE, value);
                            } else if (key.contains(ChatRoom.CHAT_FIELD_FAVORITE)) {
                                chat.setFieldValue(ChatRoom.CHAT_FIELD_FAVORITE, value);
                            } else if (key.contains(ChatRoom.CHAT_FIELD_MUTE)) {
                                chat.setFieldValue(ChatRoom.CHAT_FIELD_MUTE, value);
                            } else if (key.contains(ChatRoom.CHAT_LAST_MESSAGE_FLAGS)) {
                                // The value here is JSON array text such as ["read"], which
                                // updateFlagsValue parses into the flags list.
                                updateFlagsValue(value, chat);
                            }

                        }

                        // The chat is validated, updated in the list and reported even when the
                        // key matched none of the branches.
                        validate(chat);
                        chatList.updateChat(chat);
                        updated.add(chat);
                    }
                }

                // The result is rebuilt after each entry from the cumulative list, so the final
                // result covers all earlier entries too.
                if (!updated.isEmpty()) {
                    Map<DiffResult.DIFF_TYPE, List<ChatRoom>> diffAffected = new LinkedHashMap<>();
                    diffAffected.put(DiffResult.DIFF_TYPE.UPDATED, updated);
                    diffResult = new DiffResult<>(diffAffected);
                }
            }

            return diffResult;
        }


        /**
         * Method for processing of data parsed from json removed diff operation, which removes
         * a chat or part(s) of its data from the chatList object, where:
         * <ul>
         * <li>if the path holds only the chat id, then the chat is removed from chatList;</li>
         * <li>otherwise the chat's fields matching the rest of the path are cleared.</li>
         * </ul>
         *
         * @param removedDiffOperationData data of removed diff operation, includes diff data
         * @param chatList                 instance of ChatRoomList class provided for diff operation
         * @throws IllegalStateException if a chat id is empty.
         */
        private DiffResult<ChatRoom> removeChatData(List<List<String>> removedDiffOperationData, ChatRoomList chatList)
                throws IllegalStateException {

            // A path with just a chat id removes that chat; a longer path clears the fields under
            // the key built from the rest of the path.
            DiffResult<ChatRoom> diffResult = new DiffResult<>();

            List<ChatRoom> removed = new LinkedList<>();
            List<ChatRoom> updated = new LinkedList<>();

            for (List<String> data : removedDiffOperationData) {

                // An empty path takes the else branch, where remove(0) throws on the empty list.
                if (data.size() == 1) {

                    for (String chatId : data) {
                        // A null or empty id throws, aborting the rest of the batch after earlier
                        // entries were applied.
                        if (!TextUtils.isEmpty(chatId)) {
                            // Matching chats are collected into the shared removed list before
                            // removal rather than removed inside this loop over getChatRooms.
                            for (ChatRoom chatRoom : chatList.getChatRooms()) {
                                if (chatId.equals(chatRoom.getFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID))) {
                                    removed.add(chatRoom);
                                }
                            }
                            // The whole cumulative list is passed each time, so chats removed by
                            // earlier entries are handed to removeChats again.
                            chatList.removeChats(removed);
                        } else {
                            throw new IllegalStateException("Data is null");
                        }
                    }

                } else {
                    // As in updateChatData, this removes the id from the caller's path list and
                    // joins the rest with dots.
                    String chatId = data.remove(0);
                    Log.d(tag, "removeChatData: chatId = " + chatId);

                    StringBuilder keyStringBuilder = new StringBuilder();
                    int keyIndex = 0;
                    for (String keyPart : data) {
                        keyStringBuilder.append(keyPart);

                        int keySize = data.size();

                        if (keyIndex++ < keySize - 1) {
                            keyStringBuilder.append(".");
                        }
                    }

                    String key = keyStringBuilder.toString();
                    Log.d(tag, "removeChatData: key = " + key);

                    Collection<ChatRoom> chatRooms = chatList.getChatRooms();

                    for (ChatRoom chat : chatRooms) {
                        String thisChatId = chat.getFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID);
                        if (chatId.equals(thisChatId)) {
                            Map<String, String> chatDataMap = chat.getFields();

                            for (Map.Entry<String, String> pair : chatDataMap.entrySet()) {
                                // A substring match clears every field whose key contains the
                                // built key: "a.b" clears "a.b" and "a.b.c", and also "xa.b".
                                if (pair.getKey().contains(key)) {
                                    chat.clearFieldValue(pair.getKey());
                                }
                            }

                            // The chat is reported as updated even when no field key contained the
                            // built key.
                            updated.add(chat);
                        }
                    }
                }
            }
            // Both keys are always put together, which performChatDiffOperation relies on when
            // reading REMOVED and UPDATED.
            if (!removed.isEmpty() || !updated.isEmpty()) {
                Map<DiffResult.DIFF_TYPE, List<ChatRoom>> diffAffected = new LinkedHashMap<>();
                diffAffected.put(DiffResult.DIFF_TYPE.REMOVED, removed);
                diffAffected.put(DiffResult.DIFF_TYPE.UPDATED, updated);
                diffResult = new DiffResult<>(diffAffected);
            }

            return diffResult;
        }

        /**
         * Method for validating chat for having an ID;
         * If there is no ID, then method raises an error to handle this incident.
         *
         * @param chatRoom instance of ChatRoom class
         * @throws IllegalStateException if ChatRoom has no ID.
         */
        private void validate(ChatRoom chatRoom) throws IllegalStateException {
            // TextUtils.isEmpty treats null and "" alike, so either one fails validation.
            if (TextUtils.isEmpty(chatRoom.getFieldValue(ChatRoom.CHAT_FIELDS_CHAT_ID))) {
                throw new IllegalStateException("ChatRoom has no ID.");
            }
        }

        /**
         * Copies the last message data onto the chat, clearing the fields that are missing.
         *
         * @param chat    instance of ChatRoom class to update
         * @param message last message data, may be null
         */
        private void applyLastMessage(final ChatRoom chat, final ChatLastMessage message) {
            // A null message clears all six last-message fields and the flags, leaving the chat
            // with no last message.
            if (message == null) {
                setOrClear(chat, ChatRoom.CHAT_FIELD_LAST_MESSAGE_FROM, null);
                setOrClear(chat, ChatRoom.CHAT_FIELD_LAST_MESSAGE_CREATED_AT, null);
                setOrClear(chat, ChatRoom.CHAT_FIELD_LAST_MESSAGE_ID, null);
                setOrClear(chat, ChatRoom.CHAT_FIELD_LAST_MESSAGE_LOCAL_ID, null);
                setOrClear(chat, ChatRoom.CHAT_FIELD_LAST_MESSAGE_TYPE, null);
                setOrClear(chat, ChatRoom.CHAT_FIELD_LAST_MESSAGE_TEXT, null);

                chat.setLastMessageFlags(null);

            } else {
                setOrClear(chat, ChatRoom.CHAT_FIELD_LAST_MESSAGE_FROM, message.getFrom());
                setOrClear(chat, ChatRoom.CHAT_FIELD_LAST_MESSAGE_CREATED_AT, message.getCreatedAt());
                setOrClear(chat, ChatRoom.CHAT_FIELD_LAST_MESSAGE_ID, message.getMessageId());

                // Flags come straight from the message, so a message without flags sets them to
                // null.
                chat.setLastMessageFlags(message.getFlags());

                ChatLastMessage.Content content = message.getContent();
                ChatLastMessage.Data data = (content == null) ? null : content.getData();
                String type = (data == null) ? null : data.getMessageType();
                String localId = (data == null) ? null : data.getLocalId();
                setOrClear(chat, ChatRoom.CHAT_FIELD_LAST_MESSAGE_TYPE, type);
                setOrClear(chat, ChatRoom.CHAT_FIELD_LAST_MESSAGE_LOCAL_ID, localId);
                ChatLastMessage.MessageData messageData = (data == null) ? null : data.getMessageData();
                String text = (messageData == null) ? null : messageData.getText();
                setOrClear(chat, ChatRoom.CHAT_FIELD_LAST_MESSAGE_TEXT, text);
            }
        }

        /**
         * Method, which binds extra fields to chatInstance.
         *
         * @param addValue     data instance of ChatDiffOperationAddValue class
         * @param chatInstance instance of ChatRoom class used for diff operation
         */
        private void bindFields(ChatDiffOperationAddValue addValue, ChatRoom chatInstance) {
            // Without properties, both favorite and mute are cleared; with properties, each one is
            // set or cleared on its own.
            if (addValue.getProperties() != null) {

                String favorite = addValue.getProperties().getFavorite();
                if (favorite != null) {
                    chatInstance.setFieldValue(ChatRoom.CHAT_FIELD_FAVORITE, favorite);
                } else {
                    chatInstance.clearFieldValue(ChatRoom.CHAT_FIELD_FAVORITE);
                }

                String mute = addValue.getProperties().getMute();
                if (mute != null) {
                    chatInstance.setFieldValue(ChatRoom.CHAT_FIELD_MUTE, mute);
                } else {
                    chatInstance.clearFieldValue(ChatRoom.CHAT_FIELD_MUTE);
                }
            } else {
                chatInstance.clearFieldValue(ChatRoom.CHAT_FIELD_FAVORITE);
                chatInstance.clearFieldValue(ChatRoom.CHAT_FIELD_MUTE);
            }
        }

        // Sets the value, or clears the field for a null value, so callers never store null as a
        // field value.
        private void setOrClear(final ChatRoom chatRoom, final String key, final String value) {
            if (value == null) {
                chatRoom.clearFieldValue(key);
            } else {
                chatRoom.setFieldValue(key, value);
            }
        }

        //endregion -------------------------------Diff Logic Region

    };

    /**
     * Replaces the chat's flags with the elements of a JSON array given as text, e.g.
     * ["read","pinned"] → [read, pinned].
     */
    private static void updateFlagsValue(String value, ChatRoom chat) {

        // Text that is not a JSON array makes getAsJsonArray throw, and getAsString below throws
        // for elements that are not primitives.
        JsonArray flagsJsonArray = new JsonParser().parse(value).getAsJsonArray();

        // grab the flag values as a List
        List<String> flags = new ArrayList<>();

        for (JsonElement element : flagsJsonArray) {
            flags.add(element.getAsString());
        }

        // The new list replaces the old flags outright; flags are never merged.
        chat.setLastMessageFlags(flags);

    }

    /**
     * Splits at the last dot: "members.u1.presence" with "Present" gives property "presence" and
     * member key "members.u1". A key with no dot makes substring(0, -1) throw.
     */
    private static void updateMemberValue(String key, String value, ChatRoom chat) {
        //key example members.<member id>.presence
        //value example Present
        //presence part

        String partOfKey = key.substring(key.lastIndexOf(".") + 1);

        //get member key
        key = key.substring(0, key.lastIndexOf("."));

        //get current member data
        String currentMember = chat.getNewMembers().get(key);

        //updating member data
        JsonElement user = new JsonParser().parse(currentMember);
        // The stored member text must be a JSON object; a member stored as an array or scalar
        // makes getAsJsonObject throw.
        JsonObject userObj = user.getAsJsonObject();

        //update our field with new value
        //after that save it to our chat
        userObj.addProperty(partOfKey, value);
        // addProperty stores the value as a JSON string, so {"role":"admin"} becomes
        // {"role":"admin","presence":"Present"}, and numbers sent this way are kept as strings.
        chat.addMember(key, userObj.toString());
    }

}
