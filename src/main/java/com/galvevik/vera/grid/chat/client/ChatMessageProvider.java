/*
 * Keeps one process-wide in-memory list of chat messages and mirrors it to the
 * DataManager.FILESYSTEM store. getChatMessagesLazy refills the list with one room's stored
 * messages, sorted by creation time. syncChatMessages then merges incoming messages into it,
 * updating matched ones in place and adding the rest, and writes both groups to storage. Matching
 * relies on ChatMessage.equals, which compares local ids only.
 */
package com.galvevik.vera.grid.chat.client;

import android.util.Log;

import androidx.sqlite.db.SimpleSQLiteQuery;

import com.galvevik.vera.grid.chat.ChatMessage;
import com.galvevik.vera.grid.database.DataManager;
import com.galvevik.vera.grid.database.GridEntityDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public enum ChatMessageProvider implements IChatMessageProvider {
    /**
     * Enum singleton, so the one INSTANCE holds the cache for the whole process.
     */
    INSTANCE;

    /**
     * Holds the room most recently loaded by getChatMessagesLazy. Each load replaces the list
     * instead of clearing it, so lists handed out earlier keep their old contents.
     */
    private CopyOnWriteArrayList<ChatMessage> messages;

    ChatMessageProvider() {
        this.messages = new CopyOnWriteArrayList<>();
    }

    @Override
    public CopyOnWriteArrayList<ChatMessage> getChatMessages() {
        return messages;
    }

    @Override
    public synchronized CopyOnWriteArrayList<ChatMessage> getChatMessagesLazy(String roomId) {
        messages = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<ChatMessage> newMessages = getChatMessages(roomId);
        messages.addAll(newMessages);
        return messages;
    }

    private synchronized CopyOnWriteArrayList<ChatMessage> getChatMessages(String roomId) {
        // Matches the room_id entry of the serialized strings column as text. For room id "r1"
        // the pattern is "%"room_id":"r1"%", which room "r10" and other fields holding "r1" miss.
        String query =
                "Select * FROM grid_entity_dto WHERE entity = '" + ChatMessage.CHAT_MESSAGE_DB + "' "
                        + "AND strings LIKE ?";
        // The room id is passed as a bound argument instead of being concatenated into the SQL
        SimpleSQLiteQuery sqLiteQuery = new SimpleSQLiteQuery(query,
                new Object[]{"%\"" + ChatMessage.DB_ROOM_ID + "\":\"" + roomId + "\"%"});

        // Each matching row is rebuilt into a ChatMessage through populateWithData.
        Collection<GridEntityDTO> fileSystemObjects = DataManager.FILESYSTEM.query(sqLiteQuery);

        List<ChatMessage> result = new LinkedList<>();
        for (GridEntityDTO entityDTO : fileSystemObjects) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.populateWithData(entityDTO);
            result.add(chatMessage);
        }
        // Uses ChatMessage.compareTo, so messages come out oldest first with undated ones last.
        Collections.sort(result);
        return new CopyOnWriteArrayList<>(result);
    }

    @Override
    public ChatMessageSyncResult syncChatMessages(CopyOnWriteArrayList<ChatMessage> allMessages) {
        synchronized (this){
            List<ChatMessage> sentMessages = new ArrayList<>();
            List<ChatMessage> newMessages = new ArrayList<>();
            for (ChatMessage message : allMessages) {
                // contains and indexOf match by local id, so an incoming copy of a cached message
                // updates the cached object instead of adding a second entry.
                if (messages.contains(message)) {
                    ChatMessage oldMessage = messages.get(messages.indexOf(message));
                    // Room id, direction, file duration and progress are kept from the cached
                    // copy; the other fields are taken from the incoming message.
                    oldMessage.setLocalId(message.getLocalId());
                    oldMessage.setServerId(message.getServerId());
                    oldMessage.setTo(message.getTo());
                    oldMessage.setFromId(message.getFromId());
                    oldMessage.setFlags(message.getFlags());
                    oldMessage.setCreatedAt(message.getCreatedAt());
                    oldMessage.setChatMessageData(message.getChatMessageData());
                    oldMessage.setMessageType(message.getMessageType());
                    oldMessage.setStatus(message.getStatus());
                    oldMessage.setState(message.getState());
                    sentMessages.add(oldMessage);
                    messages.set(messages.indexOf(oldMessage), oldMessage);
                } else {
                    newMessages.add(message);
                }
            }

            // The new batch goes in front when the first cached message is newer than the last new
            // one. For example, a cache starting at time 500 and a batch ending at 300 is
            // prepended; otherwise the batch is appended. The batch keeps the order it arrived in.
            if (newMessages.size() > 0) {
                if (messages.size() > 0 && messages.get(0).compareTo(newMessages.get(newMessages.size() - 1)) > 0) {
                    messages.addAll(0, newMessages);
                } else {
                    messages.addAll(newMessages);
                }
            }


            // Success requires the store to report exactly as many inserted rows as new messages
            // and updated rows as matched ones. The in-memory list has already changed even when
            // this is false.
            boolean messagesInsertedToDbSuccessfully = DataManager.FILESYSTEM.insert(newMessages) == newMessages.size();
            boolean messagesUpdatedInDbSuccessfully = DataManager.FILESYSTEM.update(sentMessages) == sentMessages.size();
            return new ChatMessageSyncResult(sentMessages, newMessages, messagesInsertedToDbSuccessfully && messagesUpdatedInDbSuccessfully);
        }
    }

    @Override
    public boolean deleteChatMessages(String roomId) {
        // Loads the room's rows with the same LIKE query, then reports success only if every
        // loaded row was deleted. The in-memory cache is left as it is.
        CopyOnWriteArrayList<ChatMessage> roomChatMessages = getChatMessages(roomId);
        return DataManager.FILESYSTEM.delete(roomChatMessages) == roomChatMessages.size();
    }

    @Override
    public int deleteAllChatMessages() {
        // Removes stored rows tagged chat_message_db across all rooms and returns the count the
        // store reports.
        int numberOfAllDeletedChatMessages = DataManager.FILESYSTEM.nuke(ChatMessage.CHAT_MESSAGE_DB);
        Log.d("ChatMessageProvider", "deletedAllChatMessages: " + numberOfAllDeletedChatMessages);
        return numberOfAllDeletedChatMessages;
    }

    @Override
    public synchronized void clearCache() {
        // Empties only the in-memory list; stored rows remain.
        messages.clear();
    }
}
