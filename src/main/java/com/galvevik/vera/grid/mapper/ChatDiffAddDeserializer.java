/*
 * Gson deserializer that turns a chat-room diff with added, updated and removed arrays into a
 * DiffChatRoomOperation. Each added entry is sorted by its path: a one-element path is a whole new
 * chat, a longer path naming members is a new member, one naming last_message is a new or changed
 * last message, and any other longer path is moved into the updated list. Updated entries and
 * those moved additions share one list of string values, with objects and arrays re-serialized to
 * JSON text. Removed paths are read through the outer Gson context.
 */
package com.galvevik.vera.grid.mapper;

import android.util.Log;

import com.galvevik.vera.grid.DiffOperationData;
import com.galvevik.vera.grid.chatroom.ChatDiffOperationAddValue;
import com.galvevik.vera.grid.chatroom.ChatDiffOperationAddValueHolder;
import com.galvevik.vera.grid.chatroom.ChatLastMessage;
import com.galvevik.vera.grid.chatroom.ChatMembersDiffOperation;
import com.galvevik.vera.grid.chatroom.DiffChatRoomOperation;
import com.galvevik.vera.grid.utils.LogNonFatalsHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatDiffAddDeserializer implements JsonDeserializer<DiffChatRoomOperation> {
    /**
     * Log tag used when an updated entry has no value.
     */
    public static final String TAG = ChatDiffAddDeserializer.class.getSimpleName();


    @Override
    public DiffChatRoomOperation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // All three lists start out empty so that a diff missing a section still yields an empty
        // list for it. The removed list is replaced again at the end.
        DiffChatRoomOperation operation = new DiffChatRoomOperation();
        operation.setAdded(new ArrayList<>());
        operation.setUpdated(new ArrayList<>());
        operation.setRemoved(new ArrayList<>());

        // A plain Gson with no custom adapters, used only to read path arrays and to re-serialize
        // values, so it never calls back into this deserializer.
        Gson gson = new GsonBuilder().create();

        JsonObject responseObj = json.getAsJsonObject();
        JsonObject addedObj = new JsonObject();
        JsonObject updatedObj = new JsonObject();
        JsonObject removedObj = new JsonObject();
        JsonElement addedEl = responseObj.get("added");
        if (addedEl != null) {
            // added must be a JSON array, because getAsJsonArray throws IllegalStateException
            // otherwise; updated and removed are copied as they are.
            addedObj.add("added", addedEl.getAsJsonArray());
        }

        JsonElement updatedEl = responseObj.get("updated");
        if (updatedEl != null) {
            updatedObj.add("updated", updatedEl);
        }

        JsonElement removedEl = responseObj.get("removed");
        if (removedEl != null) {
            removedObj.add("removed", removedEl);
        }

        // Collects both the updated entries and the added entries that are moved into updates
        // further down.
        List<DiffOperationData<String>> updated = new ArrayList<>();

        //deserialize additions because we need a custom type adapter for this
        if (addedObj.get("added") != null) {
            JsonArray addedArray = addedObj.getAsJsonArray("added");
            List<DiffOperationData<ChatDiffOperationAddValueHolder>> addedList = new ArrayList<>();
            for (JsonElement el : addedArray) {
                DiffOperationData<ChatDiffOperationAddValueHolder> add = new DiffOperationData<>();
                //prepare a holder for added objects
                add.setValue(new ChatDiffOperationAddValueHolder());
                JsonObject operationObject = el.getAsJsonObject();
                JsonArray pathArray = operationObject.getAsJsonArray("path");
                Type type = new TypeToken<List<String>>() {
                }.getType();
                // Gson builds a mutable ArrayList here, which lets the last_message branch append
                // a key to the path later on.
                List<String> path = gson.fromJson(pathArray.toString(), type);
                add.setPath(path);
                JsonElement valueEl = operationObject.get("value");
                //if the size of this is 1, then we know that the added value is a chat object
                if (pathArray.size() == 1) {
                    // The outer context deserializes the chat with its registered adapters;
                    // members are then filled in by hand from the raw JSON.
                    ChatDiffOperationAddValue value = context.deserialize(valueEl, ChatDiffOperationAddValue.class);
                    //we need to manually deserialize members because its a water down object
                    JsonObject valueObj = valueEl.getAsJsonObject();
                    JsonElement membersEl = valueObj.get("members");
                    if (membersEl != null) {
                        JsonObject membersObj = membersEl.getAsJsonObject();
                        Map<String, String> membersMap = new HashMap<>();
                        for (Map.Entry<String, JsonElement> memberEntry : membersObj.entrySet()) {
                            //re-serialize each member object back as a string
                            //note this is slightly wasteful as we deserialise then re-serialise
                            membersMap.put(memberEntry.getKey(), memberEntry.getValue().toString());
                        }

                        value.setMembers(membersMap);
                    } else {
                        // A chat without members is logged as a non-fatal, and the chat value is
                        // still attached without members.
                        LogNonFatalsHelper.log(ChatDiffAddDeserializer.class, "deserialize", new IllegalStateException("no members found at root of chat - JSON:\n" + operationObject.toString()));
                    }
                    add.getValue().setChatDiffOperationAddValue(value);
                } else if (pathArray.size() > 1) {
                    //a path containing members means a member was added
                    if (path.contains("members")) {
                        ChatMembersDiffOperation value = new ChatMembersDiffOperation();
                        JsonObject valueObj = valueEl.getAsJsonObject();
                        Map<String, String> membersMap = new HashMap<>();
                        if (valueObj.has("user_id")) {
                            membersMap.put(valueObj.get("user_id").getAsString(), valueEl.toString());
                            value.setMembers(membersMap);
                            add.getValue().setChatMembersDiffOperation(value);
                        } else {
                            // With no user_id the holder stays empty, but the entry is still added
                            // to the added list because its path is not empty.
                            LogNonFatalsHelper.log(ChatDiffAddDeserializer.class, "deserialize", new IllegalStateException("added error path size > 1 - no user id found in chat diff payload - " + "JSON:\n" + operationObject.toString()));
                        }

                        //check if the last message is being updated
                    } else if (path.contains("last_message")) {
                        // A two-element path such as ["c1","last_message"] means the whole last
                        // message was added. Deeper paths are moved into updates.
                        if (pathArray.size() == 2) {
                            ChatLastMessage value = context.deserialize(valueEl, ChatLastMessage.class);
                            add.getValue().setChatDiffOperationLastMessageValue(value);
                        } else {
                            DiffOperationData<String> updateData;
                            JsonElement updateEl = operationObject.get("value");
                            if (updateEl.isJsonObject()) {
                                JsonObject updateObj = updateEl.getAsJsonObject();
                                // Only the text key of an object value becomes an update, with
                                // text appended to the path. That list is the same object as the
                                // added entry's path, so the added entry's path gains text as
                                // well. A value that is not an object produces no update.
                                for (String key : updateObj.keySet()) {
                                    if (key.equals("text")) {
                                        updateData = new DiffOperationData<>();
                                        path.add(key);
                                        updateData.setPath(path);
                                        updateData.setValue(updateObj.get(key).getAsString());
                                        if (updateData.getValue() != null && updateData.getPath() != null && !updateData.getPath().isEmpty()) {
                                            updated.add(updateData);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        //put this in update
                        DiffOperationData<String> updateData = new DiffOperationData<>();
                        updateData.setPath(path);
                        JsonElement updateEl = operationObject.get("value");
                        if (valueEl.isJsonPrimitive()) {
                            updateData.setValue(updateEl.getAsString());
                        } else if (updateEl.isJsonObject() || updateEl.isJsonArray()) {
                            //we re-serialize the updated value
                            updateData.setValue(gson.toJson(updateEl));
                        }
                        if (updateData.getValue() != null && updateData.getPath() != null && !updateData.getPath().isEmpty()) {
                            updated.add(updateData);
                        }
                    }
                }
                // Because the holder is always set, this drops only entries whose path is empty.
                if (add.getValue() != null && add.getPath() != null && !add.getPath().isEmpty()) {
                    addedList.add(add);
                }
            }
            operation.setAdded(addedList);
        }

        //collect the updated entries into the update list
        if (updatedObj.get("updated") != null) {
            JsonArray array = updatedObj.getAsJsonArray("updated");
            for (JsonElement el : array) {
                DiffOperationData<String> update = new DiffOperationData<>();
                JsonObject operationObject = el.getAsJsonObject();
                JsonArray pathArray = operationObject.getAsJsonArray("path");
                Type type = new TypeToken<List<String>>() {
                }.getType();
                List<String> path = gson.fromJson(pathArray.toString(), type);
                update.setPath(path);
                JsonElement updateEl = operationObject.get("value");
                if (updateEl == null) {
                    // An update with no value key is logged here and then dropped by the value
                    // check below. A JSON null value also sets nothing and is dropped.
                    Log.e(TAG, "deserialize value: is null");
                } else if (updateEl.isJsonPrimitive()) {
                    // getAsString turns numbers and booleans into text, for example 5 becomes "5"
                    // and true becomes "true".
                    update.setValue(updateEl.getAsString());
                } else if (updateEl.isJsonObject()) {
                    //we re-serialize the updated value
                    update.setValue(gson.toJson(updateEl.getAsJsonObject()));
                } else if (updateEl.isJsonArray()) {
                    update.setValue(gson.toJson(updateEl.getAsJsonArray()));
                }

                if (update.getValue() != null && update.getPath() != null && !update.getPath().isEmpty()) {
                    updated.add(update);
                }
            }
        }
        if (updated.size() > 0) {
            operation.setUpdated(updated);
        }

        //deserialize our removals
        DeserializeRemove deserializeRemove = context.deserialize(removedObj, DeserializeRemove.class);
        operation.setRemoved(deserializeRemove.removed);
        return operation;
    }

    /**
     * Target shape for reading the removed array, where each inner list is one path.
     */
    public static class DeserializeRemove {
        public List<List<String>> removed;
    }
}
