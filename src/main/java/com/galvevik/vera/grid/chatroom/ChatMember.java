/*
 * Builds a chat room member from the member's JSON text with Gson, keeping user id, role and
 * status as strings. Equality and hashing use the id only, so two members with one id but
 * different roles count as the same member in a set or as a map key.
 */
package com.galvevik.vera.grid.chatroom;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Objects;

/**
 * One member of a chat room, read from the member's JSON text ({"user_id", "role", "status"}).
 * Missing values read as "". Members are equal when their ids are.
 */
public class ChatMember {
    private static final String USER_ID = "user_id";
    private static final String ROLE = "role";
    private static final String STATUS = "status";

    private String id = "";
    private String role = "";
    private String status = "";

    public ChatMember() {
    }

    public ChatMember(String json) {
        // Null text, or JSON such as an array that is not an object, leaves the field defaults in
        // place.
        JsonElement element = json == null ? null : JsonParser.parseString(json);
        if (element != null && element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            id = read(object, USER_ID);
            role = read(object, ROLE);
            status = read(object, STATUS);
        }
    }

    private static String read(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A JSON number comes back as its text, so {"user_id": 42} gives id "42".
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRole() {
        return role;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) return false;
        return Objects.equals(id, ((ChatMember) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
