/*
 * Keeps one cached ChatRoomListDefault in memory and mirrors changes to DataManager.FILESYSTEM. An
 * operation counts as successful only when the storage call reports a count equal to the number of
 * rooms sent. Callback forms run the same steps as tasks on the executor created in the
 * constructor and report through the callback, while blocking forms run on the calling thread.
 * Writes to the cached list field happen under the client's monitor, the same lock that get() and
 * getChattingLazy() hold. obtain() fills the cache from storage when it is missing or empty, while
 * get() only guarantees a non-null list.
 */
package com.galvevik.vera.grid.chatroom.client;

import com.galvevik.vera.grid.chatroom.ChatRoom;
import com.galvevik.vera.grid.concurrency.TaskExecutor;
import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.database.DataManager;
import com.galvevik.vera.grid.database.GridEntityDTO;
import com.galvevik.vera.grid.utils.LogNonFatalsHelper;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class ChatRoomDefaultClient extends ChatRoomDataClient {

    /**
     * All callback-form operations are queued on this executor, created once per client instance.
     */
    private Executor mExecutor;

    /**
     * Cached list: null until the first get, obtain or full insert, and set back to null after a
     * successful delete-all.
     */
    private ChatRoomList chatRoomList;

    public ChatRoomDefaultClient() {
        this.mExecutor = TaskExecutor.getNewInstance(1); // Retrieve Single Threaded Executor
    }

    @Override
    protected void insertImpl(final ChatRoomList chatRoomList, final boolean partialInsert,
                              final DataProviderCallback callback) {
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                int insert = DataManager.FILESYSTEM.insert(chatRoomList.getChatRooms());
                int size = chatRoomList.getChatRooms().size();
                // Example: inserting 3 rooms where storage reports 2 takes the error branch,
                // leaving the cached list untouched.
                if (insert == size) {
                    if (partialInsert) {
                        // A partial insert merges into the existing list, creating an empty
                        // one first if none exists yet.
                        ChatRoomDefaultClient.this.get()
                                .addChats(chatRoomList.getChatRooms());

                    } else {
                        // A full insert replaces the cache under the client's lock so the swap
                        // cannot interleave with get() or getChattingLazy().
                        synchronized (ChatRoomDefaultClient.this) {
                            ChatRoomDefaultClient.this.chatRoomList = chatRoomList;
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError("Failed to insert data.\nNumber of data to insert" + size
                                + "\nNumber of inserted data " + insert);
                    }
                }

            }
        });
    }

    @Override
    protected synchronized boolean insertImpl(ChatRoomList chatRoomList, boolean partialInsert) {
        // The blocking form holds the client's lock across both the storage call and the cache
        // change, while the queued form locks only around the assignment.
        boolean isInserted =
                DataManager.FILESYSTEM.insert(chatRoomList.getChatRooms()) == chatRoomList
                        .getChatRooms().size();
        if (isInserted) {
            if (partialInsert) {
                get().addChats(chatRoomList.getChatRooms());
            } else {
                this.chatRoomList = chatRoomList;
            }
        }
        return isInserted;
    }

    @Override
    protected void updateImpl(final DataProviderCallback callback) {
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Updates whatever is cached; if nothing was cached, get() creates an empty list,
                // and storage is asked to update an empty collection.
                ChatRoomList list = ChatRoomDefaultClient.this.get();
                int update =
                        DataManager.FILESYSTEM.update(list.getChatRooms());

                int size = list.getChatRooms().size();

                if (update == size) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError("Failed to update data.");
                    }
                }
            }
        });
    }

    @Override
    protected boolean updateImpl() {
        ChatRoomList list = get();
        int numberOfUpdatedChats =
                DataManager.FILESYSTEM.update(list.getChatRooms());
        // A count mismatch is logged as a non-fatal with both counts before false is returned; the
        // cached list is not changed either way.
        if (numberOfUpdatedChats != list.getChatRooms().size()) {
            String errorMessage =
                    "updateChats() [ FAILURE ] : numberOfUpdatedChats= " + numberOfUpdatedChats
                            + " , numberOfAllChats=" + list
                            .getChatRooms().size();
            LogNonFatalsHelper.log(getClass(), "updateImpl",
                    new IllegalStateException(errorMessage));
        }
       return numberOfUpdatedChats == list.getChatRooms().size();
    }

    @Override
    protected void deleteImpl(final ChatRoomList chatRoomList, final DataProviderCallback callback) {
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                final Collection<GridEntityDTO> chatsDTO;

                List<ChatRoom> chatRooms = new LinkedList<ChatRoom>();

                final boolean deleteAll;

                // The assignment inside the condition records whether this is a delete-all, which
                // is reused below to decide whether to clear the cache. A null list means every
                // room found under ChatRoom.CHAT_DB_NAME, rebuilt into ChatRoom objects for the
                // delete call.
                if (deleteAll = (chatRoomList == null)) {
                    chatsDTO = DataManager.FILESYSTEM.select(ChatRoom.CHAT_DB_NAME);
                    for (GridEntityDTO chatDTO : chatsDTO) {
                        ChatRoom chat = new ChatRoom();
                        chat.populateWithData(chatDTO);
                        chatRooms.add(chat);
                    }
                } else {
                    chatRooms.addAll(chatRoomList.getChatRooms());
                }

                int delete = DataManager.FILESYSTEM.delete(chatRooms);

                int size = chatRooms.size();

                // Only a complete delete-all clears the cache, so the next get() or obtain()
                // starts over; deleting a given list leaves the cached list as it was.
                if (delete == size) {
                    if (deleteAll) {
                        synchronized (ChatRoomDefaultClient.this) {
                            ChatRoomDefaultClient.this.chatRoomList = null;
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError("Couldn't delete data.");
                    }
                }
            }
        });
    }

    @Override
    protected boolean deleteImpl(ChatRoomList chatRoomList) {
        List<ChatRoom> chatRooms = new LinkedList<ChatRoom>();
        Collection<GridEntityDTO> gridEntityDTOs;

        if (chatRoomList == null) {
            gridEntityDTOs = DataManager.FILESYSTEM.select(ChatRoom.CHAT_DB_NAME);
            for (GridEntityDTO chatDTO : gridEntityDTOs) {
                ChatRoom chat = new ChatRoom();
                chat.populateWithData(chatDTO);
                chatRooms.add(chat);
            }
        } else {
            chatRooms.addAll(chatRoomList.getChatRooms());
        }
        int delete = DataManager.FILESYSTEM.delete(chatRooms);

        // Same rule as the queued form: the cache is cleared only when every stored room was
        // deleted.
        if (chatRoomList == null && delete == chatRooms.size()) {
            synchronized (this) {
                this.chatRoomList = null;
            }
        }
        return delete == chatRooms.size();
    }

    @Override
    public void obtain(final DataProviderObtainingCallback<ChatRoomList> callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Loading runs on the executor thread, and the callback is called on that thread
                // too.
                ChatRoomList chatsRawData = getChattingLazy();
                if (callback != null) {
                    callback.onSuccess(chatsRawData);
                }
            }
        });
    }

    @Override
    public ChatRoomList obtain() {
        return getChattingLazy();
    }

    /**
     * Creates an empty list on demand without reading storage or attaching the client's entity
     * callbacks, so it never returns null.
     */
    @Override
    public synchronized ChatRoomList get() {
        if (chatRoomList == null) {
            chatRoomList = new ChatRoomListDefault();
        }
        return chatRoomList;
    }

    private synchronized ChatRoomList getChattingLazy() {
        // An empty cache counts as unloaded, so storage is read again on every call while no rooms
        // exist.
        if (chatRoomList == null || chatRoomList.getChatRooms().isEmpty()) {
            chatRoomList = new ChatRoomListDefault();
            CopyOnWriteArrayList<ChatRoom> chatRooms = new CopyOnWriteArrayList<ChatRoom>();
            Collection<GridEntityDTO> chatDTOs = DataManager.FILESYSTEM.select(ChatRoom.CHAT_DB_NAME);
            for (GridEntityDTO chatDTO : chatDTOs) {
                ChatRoom chat = new ChatRoom();
                chat.populateWithData(chatDTO);
                chatRooms.add(chat);
            }
            // Rooms are added before the client's entity callbacks are attached, so the load
            // itself reaches none of the client's entity subscribers; later changes to this list
            // do.
            chatRoomList.addChats(chatRooms);
            chatRoomList.attachEntityCallbacks(this);
        }
        return chatRoomList;
    }
}
