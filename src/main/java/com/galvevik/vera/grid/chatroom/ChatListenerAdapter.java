/*
 * No-op ChatListener; every method body is empty, so subclasses override only the events they
 * need. It does not cover AddChatMembersCallback.
 */
package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.error.GridError;

public class ChatListenerAdapter implements ChatListener {
    @Override
    public void onChatUserIdUpdated(String newChatUserId) {

    }

    @Override
    public void onChatDeleteError(GridError error) {

    }

    @Override
    public void onChatMemberAdded() {

    }

    @Override
    public void onChatMemberAddedError(GridError error) {

    }

    @Override
    public void onChatMemberRemoved() {

    }

    @Override
    public void onChatMemberRemovedError(GridError error) {

    }

    @Override
    public void onGetChats(boolean success) {

    }

    @Override
    public void onGetChatsError(GridError error) {

    }

    @Override
    public void onChatUpdate() {

    }

    @Override
    public void onChatUpdateError(GridError error) {

    }

    /**
     * Varargs: one call may pass zero, one or many rooms.
     */
    @Override
    public void onChatAdd(ChatRoom... chatRooms) {

    }

    @Override
    public void onChatAddError(GridError error) {

    }

    @Override
    public void onChatDelete(ChatRoom... chatRooms) {

    }

    /**
     * Receives the created room as a String, unlike onChatAdd and onChatDelete, which receive
     * ChatRoom objects.
     */
    @Override
    public void onChatCreate(String chatRoom) {

    }

    @Override
    public void onChatCreatedError(GridError error) {

    }
}
