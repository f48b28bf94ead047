package com.galvevik.vera.grid.chatroom;

import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.grid.auth.AuthModel;
import com.galvevik.vera.grid.auth.AuthModelProvider;
import com.galvevik.vera.grid.database.GridEntityDTO;
import com.galvevik.vera.grid.database.PersistableModel;
import com.galvevik.vera.grid.mapper.MapperPair;
import com.galvevik.vera.grid.roster.RosterProvider;
import com.galvevik.vera.grid.roster.RosterUser;
import com.galvevik.vera.grid.roster.clients.Roster;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents a chat room model with methods to access its fields, temporary fields and members.
 */
public final class ChatRoom extends PersistableModel {

    public static final String TAG = "ChatRoom";

    public static final String CHAT_FIELD_CHAT_NAME = "meta.name";
    public static final String CHAT_FIELD_LAST_MESSAGE_FROM = "last_message.from";
    public static final String CHAT_FIELD_LAST_MESSAGE_TEXT = "last_message.content.data.message_data.text";
    public static final String CHAT_FIELD_LAST_MESSAGE_LOCAL_ID = "last_message.content.data.local_id";
    public static final String CHAT_FIELD_LAST_MESSAGE_CREATED_AT = "last_message.created_at";
    public static final String CHAT_FIELD_LAST_MESSAGE_TYPE = "last_message.content.data.message_type";
    public static final String CHAT_FIELD_LAST_READ_MESSAGE_ID = "last_read_message_id";
    public static final String CHAT_FIELD_FAVORITE = "properties.favorite";
    public static final String CHAT_FIELD_MUTE = "properties.mute";
    public static final String CHAT_FIELD_TYPE = "type";
    public static final String CHAT_FIELD_ROLE = "role";
    public static final String CHAT_FIELD_PRESENT_FROM = "present_from";
    public static final String CHAT_FIELD_LAST_MESSAGE = "last_message";
    public static final String CHAT_FIELD_LAST_MESSAGE_ID = "last_message.message_id";
    public static final String CHAT_FIELD_UNREAD_MESSAGES_COUNT = "unread_messages";
    public static final String CHAT_FIELDS_CHAT_ID = "chat_id";
    public static final String CHAT_FIELD_MEMBERS = "members";
    public static final String CHAT_LAST_MESSAGE_FLAGS = "last_message.flags";

    public static final String CHAT_TYPE_DIRECT = "direct";
    public static final String CHAT_TYPE_PUBLIC = "public";
    public static final String CHAT_TYPE_CONFERENCE = "conference";
    public static final String CHAT_TYPE_PRIVATE = "private";
    public static final String CHAT_ROLE_TYPE_MEMBER = "member";
    public static final String CHAT_ROLE_TYPE_ADMIN = "admin";
    public static final String CHAT_STATUS_LEFT = "left";
    public static final String CHAT_STATUS_PRESENT = "present";

    public static final String CHAT_DB_NAME = "chat_room_db";
    public static final String CHAT_FIELDS = "chat_room_fields";
    public static final String CHAT_MEMBERS = "chat_members_fields";

    /**
     * Starts as a ConcurrentHashMap, so a null key or value throws NullPointerException.
     * populateWithData swaps in whatever map the DTO returns, so that guarantee does not hold
     * after loading.
     */
    private Map<String, String> fields = new ConcurrentHashMap<>();
    private Map<String, String> newMembers = new ConcurrentHashMap<>();
    /**
     * Never written by instantiate, so these values are lost when the room is saved and loaded
     * again.
     */
    private final Map<String, String> tmpFields = new HashMap<>();
    private List<String> lastMessageFlags;

    public ChatRoom() {
    }

    /**
     * Returns the live map, not a copy; changes made through it change this room.
     */
    public Map<String, String> getNewMembers() {
        return newMembers;
    }

    public void setNewMembers(Map<String,String> newMembers) {
        this.newMembers = newMembers;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, String> getTmpFields() {
        return tmpFields;
    }

    /**
     * Returns the value for a framework field key.
     *
     * @param key The key for the field.
     * @return The value for the field or null if it has not been set
     */
    public String getFieldValue(String key) {
        return this.fields.get(key);
    }

    /**
     * Returns the temporary value for a framework field key.
     *
     * A temporary value persists only on the client and is not saved in the database.
     *
     * @param key The key for the field.
     * @return The value for the field or null if it has not been set
     */
    public String getTmpFieldValue(String key) {
        return this.tmpFields.get(key);
    }

    /**
     * Sets the field with a string value for the specified key.
     *
     * If the field already exists its value will be replaced.
     *
     * @param key The key for the field.
     * @param value A string containing the value to set.
     */
    public void setFieldValue(String key, String value) {
        this.fields.put(key, value);
    }

    /**
     * Sets the temporary field with a string value for the specified key.
     *
     * If the temporary field already exists its value will be replaced.
     *
     * A temporary field persists only on the client and is not saved to the database.
     *
     * @param key The key for the field.
     * @param value A string containing the value to set.
     */
    public void setTmpFieldValue(String key, String value) {
        this.tmpFields.put(key, value);
    }

    /**
     * Clears the field with the specified key.
     *
     * @param key The key of the field to clear.
     */
    public void clearFieldValue(String key) {
        this.fields.remove(key);
    }

    /**
     * Clears the temporary field with the specified key.
     *
     * @param key The key of the field to clear.
     */
    public void clearTmpFieldValue(String key) {
        this.tmpFields.remove(key);
    }

    public void setFieldValue(MapperPair mapperPair) {
        this.fields.put(mapperPair.getKey(), mapperPair.getValue());
    }

    //options are ["deleted"]
    public List<String> getLastMessageFlags() {
        return lastMessageFlags;
    }

    public void setLastMessageFlags(List<String> lastMessageFlags) {
        this.lastMessageFlags = lastMessageFlags;
    }

    /**
     * Keyed by user id, so adding the same user again replaces that user's stored JSON.
     */
    public void addMember(String user_id, String json) {
        newMembers.put(user_id, json);
    }

    public void clearMembers() {
        newMembers.clear();
    }

    /**
     * returns list of ChatMember from this room
     */
    private List<ChatMember> getMembersList(){
        List<ChatMember> list = new ArrayList<>();
        for (Map.Entry<String, String> map: newMembers.entrySet()) {
            list.add(new ChatMember(map.getValue()));
        }
        return list;
    }

    /**
     * returns list of ChatMember from this room
     */
    public List<ChatMember> getMembers(boolean exception) throws GeneralSecurityException{
        if (!exception) return getMembersList();

        List<ChatMember> list = getMembersList();

        /*
         * Provider of authModel
         */
        AuthModelProvider provider = AuthModelProvider.INSTANCE;
        AuthModel model = provider.getActiveModel();
        if (model == null) {
            return list;
        }

        ChatMember currentMember = new ChatMember();
        currentMember.setId(model.getUserId());

        list.remove(currentMember);

        return list;
    }

    /**
     * returns list of current members of chat room from this room
     */
    public List<ChatMember> getActiveMembers(boolean exceptMe){
        List<ChatMember> list = new LinkedList<>();
        try{
            list.addAll(getMembers(exceptMe));
        }catch (GeneralSecurityException e){
            Log.e(TAG, e.getMessage(), e);
        }

        Iterator<ChatMember> iterator = list.iterator();
        while (iterator.hasNext()){
            ChatMember member = iterator.next();
            if (!member.getStatus().equals(CHAT_STATUS_PRESENT)){
                iterator.remove();
            }
        }

        return list;
    }

    /**
     * returns admin of this room
     */
    public ChatMember getChatRoomAdmin(){
        List<ChatMember> list = new LinkedList<>();
        try{
            list.addAll(getMembers(false));
        }catch (GeneralSecurityException e){
            Log.e(TAG, e.getMessage(), e);
        }

        for (ChatMember member: list) {
            if (member.getRole().equals(CHAT_ROLE_TYPE_ADMIN)) {
                return member;
            }
        }
        return null;
    }

    /**
     * Returns every member, the active user included. It logs instead of throwing.
     */
    public List<ChatMember> getMembers() {
        List<ChatMember> list = new LinkedList<>();
        try{
            list.addAll(getMembers(false));
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return list;
    }

    /**
     * Returns "" when this is not a direct chat or no roster user matches.
     */
    public String getAvatarLink(){
        RosterUser user = getDirectChatRosterUser();
        return user == null ? "" : user.getFieldValue(RosterUser.AVATAR);
    }

    public String getChatPresence(){
        RosterUser user = getDirectChatRosterUser();
        return user == null ? "" : user.getFieldValue(RosterUser.PRESENCE_CODE);
    }

    public RosterUser getDirectChatRosterUser(){
        return getDirectChatRosterUser(RosterProvider.INSTANCE.get());
    }

    /**
     * returns direct user of this room
     * or NULL if this room is not direct or roster is NULL
     */
    public RosterUser getDirectChatRosterUser(Roster roster){

        if (!this.isDirectChat() || roster == null) {
            return null;
        }

        List<ChatMember> list = new LinkedList<>();
        try{
            list.addAll(getMembers(true));
        }catch (GeneralSecurityException e){
            Log.e(TAG, e.getMessage(), e);
        }

        return findRosterUser(list, roster);
    }

    public String getChatId() {
        return this.fields.get(CHAT_FIELDS_CHAT_ID);
    }

    public String getRole() {
        return this.fields.get(CHAT_FIELD_ROLE);
    }

    public String getChatType() {
        return this.fields.get(CHAT_FIELD_TYPE);
    }

    public String getPresentFrom() {
        return this.fields.get(CHAT_FIELD_PRESENT_FROM);
    }

    /**
     * Returns "" when the type is unset. A direct chat shows the other member's roster display
     * name. A group chat uses its own name, or one built from members. The fallback texts are
     * fixed English strings.
     */
    public String getResolvedChatName() {
        if (getChatType() == null) {
            return "";
        }
        if (isDirectChat()) {
            List<ChatMember> list = new LinkedList<>();
            try{
                list.addAll(getMembers(true));
            }catch (GeneralSecurityException e){
                Log.e(TAG, e.getMessage(), e);
            }

            if (list.isEmpty()) {
                return "Empty chat";
            }
            final Roster roster = RosterProvider.INSTANCE.get();
            if (roster == null) {
                return "Direct chat - no roster found";
            }
            return this.resolveDirectChatName(roster, list);
        }
        return resolveGroupChatName();
    }

    /**
     * resolving direct-chat display name
     * @param roster roster with all users
     * @param members members of this chat room
     * @return display name of the matching roster user
     */
    private String resolveDirectChatName(Roster roster, List<ChatMember> members) {
        RosterUser user = findRosterUser(members, roster);
        return user == null
            ? "Direct chat - no member found"
            : user.getFieldValue(RosterUser.DISPLAY_NAME)
        ;
    }


    /**
     *
     * @return first roster user matching one of the members, or null
     */
    private static RosterUser findRosterUser(List<ChatMember> members, Roster roster){
        for (RosterUser user : roster.getUsers()) {
            final String userId = user.getFieldValue(RosterUser.ID);
            for(ChatMember member : members){
                if (member.getId().equals(userId)){
                    return user;
                }
            }
        }
        return null;
    }

    private String resolveGroupChatName() {
        if (TextUtils.isEmpty(this.getChatName())) {
            final Roster roster = RosterProvider.INSTANCE.get();
            if (roster == null) {
                return "Group chat - no roster found";
            }
            return constructNameFromMembers(roster);
        }
        return this.getChatName();
    }

    /**
     * Joins up to three display names of present members, in roster order. Example: roster A, B,
     * C, D, all present, gives "A, B, C". The active user is not excluded, so it can appear in the
     * name.
     */
    public String constructNameFromMembers(Roster roster) {
        final int DEFAULT_USERS = 3;
        int counter = 0;
        StringBuilder sb = new StringBuilder();
        if (roster == null) return "Empty chat - no members found";
        for (RosterUser user : roster.getUsers()) {
            for (ChatMember member : this.getMembersList()) {
                if (member.getId().equals(user.getFieldValue(RosterUser.ID)) &&
                        member.getStatus().equals(CHAT_STATUS_PRESENT)
                ) {
                    if (counter == 0) {
                        sb.append(user.getFieldValue(RosterUser.DISPLAY_NAME));
                    } else {
                        sb.append(", ").append(user.getFieldValue(RosterUser.DISPLAY_NAME));
                    }
                    counter++;
                    // Stops at the third name, so larger rooms show only three.
                    if (counter == DEFAULT_USERS) {
                        return sb.toString();
                    }
                }
            }
        }
        // Also hit when no present member is found in the roster.
        if (TextUtils.isEmpty(sb)) {
            return "Empty chat - no members found";
        }
        return sb.toString();
    }

    /**
     * Trimmed, so a name of only spaces becomes "" and group naming falls back to the member list.
     */
    public String getChatName() {
        String chatName = this.fields.get(CHAT_FIELD_CHAT_NAME);
        if (chatName != null) {
            chatName = chatName.trim();
        }
        return chatName;
    }

    public String getLastMessageReadId() {
        return this.fields.get(CHAT_FIELD_LAST_READ_MESSAGE_ID);
    }

    /**
     * True only for "true", ignoring case. A missing or other value gives false.
     */
    public boolean getFavourite() {
        String favorite = this.fields.get(CHAT_FIELD_FAVORITE);
        return favorite != null && Boolean.parseBoolean(favorite);
    }

    public String getLastMessageText() {
        return this.fields.get(CHAT_FIELD_LAST_MESSAGE_TEXT);
    }

    public String getLastMessageType() {
        return this.fields.get(CHAT_FIELD_LAST_MESSAGE_TYPE);
    }

    public String getLastMessageCreatedAt() {
        return this.fields.get(CHAT_FIELD_LAST_MESSAGE_CREATED_AT);
    }

    public String getLastMessageFrom() {
        return this.fields.get(CHAT_FIELD_LAST_MESSAGE_FROM);
    }

    /**
     * A missing, empty or non-numeric value gives 0. So does a number outside int range, because
     * parseInt throws.
     */
    public int getUnreadMessageCount() {
        try {
            if (TextUtils.isEmpty(this.fields.get(CHAT_FIELD_UNREAD_MESSAGES_COUNT))) {
                return 0;
            }
            return Integer.parseInt(this.fields.get(CHAT_FIELD_UNREAD_MESSAGES_COUNT));
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    public boolean isDirectChat() {
        return CHAT_TYPE_DIRECT.equals(this.getChatType());
    }

    /**
     * tmpFields is deliberately absent; only fields, members and flags go into the DTO.
     */
    @Override
    public GridEntityDTO instantiate() {
        GridEntityDTO dto = super.instantiate();
        dto.putDataStringMap(CHAT_FIELDS, this.fields);
        dto.putDataStringMap(CHAT_MEMBERS, this.newMembers);
        dto.putDataStringList(CHAT_LAST_MESSAGE_FLAGS, this.lastMessageFlags);
        return dto;
    }

    /**
     * Replaces the three maps and the list with the DTO's objects. tmpFields keeps its current
     * contents.
     */
    @Override
    public ChatRoom populateWithData(GridEntityDTO thisDto) {
        super.populateWithData(thisDto);
        this.fields = thisDto.getDataStringMap(CHAT_FIELDS);
        this.newMembers = thisDto.getDataStringMap(CHAT_MEMBERS);
        this.lastMessageFlags = thisDto.getDataStringList(CHAT_LAST_MESSAGE_FLAGS);
        return this;
    }

    @Override
    public String getIdentifier() {
        return CHAT_DB_NAME;
    }

    /**
     * Identity is the chat id alone. Two rooms that both lack an id are equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null &&
                getClass() == obj.getClass() &&
                Objects.equals(((ChatRoom) obj).getChatId(), this.getChatId());
    }

    @Override
    public String getName() {
        return this.getIdentifier();
    }

    /**
     * Hashes the chat id, matching equals. A room without an id hashes to 0.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.getChatId());
    }

    /**
     * Null and empty flag lists both mean not deleted.
     */
    public boolean isLastMessageDeleted() {
        if (this.lastMessageFlags == null || this.lastMessageFlags.size() == 0) {
            return false;
        }
        return this.lastMessageFlags.contains("deleted");
    }
}
