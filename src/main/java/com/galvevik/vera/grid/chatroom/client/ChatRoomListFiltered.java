/*
 * Keeps chat rooms in an insertion-ordered list that sends change notifications and answers
 * one-string text searches. Adds, removes and updates go through synchronized single-item methods.
 * The batch forms only loop over those methods, so the lock is not held across a whole batch.
 * search runs each room through validate, which matches the room name, the last message text, or
 * the display name of any member found in the current roster, and returns the matches sorted by
 * ChatRoomComparator.
 */
package com.galvevik.vera.grid.chatroom.client;

import android.text.TextUtils;

import com.galvevik.vera.grid.chatroom.ChatMember;
import com.galvevik.vera.grid.chatroom.ChatRoom;
import com.galvevik.vera.grid.chatroom.ChatRoomComparator;
import com.galvevik.vera.grid.chatroom.SearchableChatRooms;
import com.galvevik.vera.grid.roster.RosterProvider;
import com.galvevik.vera.grid.roster.RosterUser;
import com.galvevik.vera.grid.roster.clients.Roster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Searchable list of chat rooms.
 *
 */
public class ChatRoomListFiltered extends ChatRoomList implements SearchableChatRooms {
    /** Holds the chat rooms */
    private final ArrayList<ChatRoom> chatRooms;

    public ChatRoomListFiltered() {
        chatRooms = new ArrayList<>();
    }

    @Override
    public Collection<ChatRoom> getChatRooms() {
        // Returns the backing list itself rather than a copy, so callers see later changes, and
        // any change they make bypasses the lock and the notifications.
        return chatRooms;
    }

    @Override
    public void addChats(Collection<ChatRoom> chatRoomList)
            throws IllegalArgumentException, IllegalStateException {
        for (ChatRoom chat : chatRoomList) {
            addChat(chat);
        }
    }

    @Override
    public synchronized void addChat(ChatRoom chatRoom)
            throws IllegalArgumentException, IllegalStateException {
        // ArrayList.add always returns true, so every call notifies listeners, and the same room
        // can be stored twice.
        if (chatRooms.add(chatRoom)) {
            onChatAdd(chatRoom);
        }
    }

    @Override
    public void removeChats(Collection<ChatRoom> chatRooms)
            throws IllegalArgumentException, IllegalStateException {
        for (ChatRoom chat : chatRooms) {
            removeChat(chat);
        }
    }

    @Override
    public synchronized void removeChat(ChatRoom chatRoom)
            throws IllegalArgumentException, IllegalStateException {
        // The index is taken before removal because onChatRemove reports the position the room
        // had; only the first equal entry is removed.
        final int index = chatRooms.indexOf(chatRoom);
        if (index >= 0) {
            chatRooms.remove(index);
            onChatRemove(index, chatRoom);
        }
    }

    @Override
    public void updateChats(Collection<ChatRoom> chatRooms)
            throws IllegalArgumentException, IllegalStateException {
        for (ChatRoom chat : chatRooms) {
            updateChat(chat);
        }
    }

    @Override
    public synchronized void updateChat(ChatRoom chatRoom)
            throws IllegalArgumentException, IllegalStateException {
        // Replaces the stored entry that equals the given room with the new instance at the same
        // position; null or unknown rooms are ignored and no notification is sent.
        if (chatRoom != null && chatRooms.contains(chatRoom)) {
            int index = chatRooms.indexOf(chatRoom);
            chatRooms.set(index, chatRoom);
        }
    }

    @Override
    public synchronized Collection<ChatRoom> search(Object...criteria)
            throws IllegalStateException, IllegalArgumentException {
        // With no criteria the result is an unsorted LinkedList copy in insertion order, unlike
        // the filtered path, which is sorted.
        if (criteria == null || criteria.length <= 0) {
            return new LinkedList<>(chatRooms);
        }

        if (criteria.length > 1) {
            throw new IllegalArgumentException("Only 1 argument acceptable");
        }

        if (!(criteria[0] instanceof String)) {
            throw new IllegalArgumentException("Only String type argument acceptable");
        }

        // Matches go into a new list, so sorting them leaves the stored insertion order untouched.
        ArrayList<ChatRoom> result = new ArrayList<>();

        for (ChatRoom chatRoom : chatRooms) {
            if (validate(chatRoom, criteria)) {
                result.add(chatRoom);
            }
        }

        Collections.sort(result, new ChatRoomComparator());
        return result;
    }

    @Override
    public boolean validate(ChatRoom object, Object... criteria) {
        // The filter is lowercased and trimmed once here and passed on to isContainingMemberList,
        // which expects it already lowercased. A filter of only spaces trims to empty, and since
        // every string contains the empty string, any room with a name, message text or named
        // roster member then matches.
        String filterText = ((String)criteria[0]).toLowerCase().trim();
        return (!TextUtils.isEmpty(object.getFieldValue(ChatRoom.CHAT_FIELD_CHAT_NAME))
                && object.getFieldValue(ChatRoom.CHAT_FIELD_CHAT_NAME).toLowerCase().contains(filterText))
                || isContainingMemberList(object, filterText)
                || (!TextUtils.isEmpty(object.getFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TEXT))
                && object.getFieldValue(ChatRoom.CHAT_FIELD_LAST_MESSAGE_TEXT).toLowerCase()
                .contains(filterText));
    }

    /**
     * Gets the roster active provider and searches members of specified chat.
     *
     * @param chatRoom the chat to search in
     * @param criteria search criteria
     * @return true if there's user in specified chat which displays name contains criteria
     */
    private boolean isContainingMemberList(ChatRoom chatRoom, String criteria) {
        Roster roster = RosterProvider.INSTANCE.get();
        // With no active roster, member names cannot be resolved, so only the room name and
        // message text can match.
        if (roster == null) {
            return false;
        }
        // Copies the roster users into a list so indexOf can be used. The probe built below
        // carries only the member ID, so the lookup relies on RosterUser equality matching on that
        // field.
        ArrayList<RosterUser> rosterList = new ArrayList<>(roster.getUsers());
        for (ChatMember member : chatRoom.getMembers()) {
            RosterUser constraint = new RosterUser();
            constraint.setFieldValue(RosterUser.ID, member.getId());
            if (rosterList.indexOf(constraint) != -1) {
                RosterUser result = rosterList.get(rosterList.indexOf(constraint));
                if (result != null && !TextUtils.isEmpty(result.getFieldValue(RosterUser.DISPLAY_NAME))) {
                    if (result.getFieldValue(RosterUser.DISPLAY_NAME).toLowerCase().contains(criteria)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /** Sort current rows of chat */
    public synchronized void sort() {
        // Sorts the stored list in place, which changes the order getChatRooms exposes and the
        // indexes later passed to onChatRemove; no change notification is sent.
        Collections.sort(chatRooms, new ChatRoomComparator());
    }

    @Override
    public void afterChatAdd(ChatRoom... chatRoom) {
        // Not implemented
    }

    @Override
    public void afterChatRemove(ChatRoom... chatRoom) {
        // Not implemented
    }

    @Override
    public void afterChatUpdate(ChatRoom chatRoom) {
        // Not implemented
    }
}
