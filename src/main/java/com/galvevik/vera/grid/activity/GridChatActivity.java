/*
 * Ties one chat, named by the CHAT_ID intent extra, to the grid chat room manager and passes its
 * events to abstract hooks that subclasses implement. onStart opens the chat, loads its members
 * and subscribes to connection and chat-list events; onStop and the back button close it again.
 * The wasChatClosed flag guards opening and closing, so chatRoomListener is subscribed once per
 * opening and unsubscribed once per closing. Members are found by matching the room's member ids
 * against roster users, using cached provider data when it is non-empty and fetching it otherwise,
 * and the step ends with chatMembersLoaded.
 */
package com.galvevik.vera.grid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.galvevik.vera.grid.auth.AuthListener;
import com.galvevik.vera.grid.chat.ChatMessage;
import com.galvevik.vera.grid.chatroom.ChatListenerAdapter;
import com.galvevik.vera.grid.chatroom.ChatMember;
import com.galvevik.vera.grid.chatroom.ChatRoom;
import com.galvevik.vera.grid.chatroom.ChatRoomAdapterListener;
import com.galvevik.vera.grid.chatroom.ChatRoomProvider;
import com.galvevik.vera.grid.chatroom.client.ChatRoomList;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.roster.RosterProvider;
import com.galvevik.vera.grid.roster.RosterUser;
import com.galvevik.vera.grid.roster.clients.Roster;
import com.ixlalio.umc.utils.ui.EdgeToEdgeHelper;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class GridChatActivity extends AppCompatGridActivity {

    public static final String CHAT_ID = "chat_id";

    /**
     * Set from the intent in onCreate and replaced only by openChat, which onNewIntent calls for a
     * different id.
     */
    private String chatId;
    /**
     * Members of the matching room from the last populateMembers call, or null when no room
     * matched; populateRosterMembers reads it.
     */
    private List<ChatMember> memberIds;
    /**
     * True while chatRoomListener is not subscribed; it starts true so that the first openChat
     * subscribes and opens.
     */
    private Boolean wasChatClosed = true;
    /**
     * Roster users of this chat; getMembers hands out this live list, so subclasses see each later
     * refill.
     */
    private final CopyOnWriteArrayList<RosterUser> members = new CopyOnWriteArrayList<>();
    private final String TAG = GridChatActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeHelper.INSTANCE.apply(this);
        // Closes the chat before leaving; the callback then disables itself and dispatches again,
        // so the next handler or the default back action runs instead of this callback running
        // again.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                closeChat();
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
        // A missing or null extra ends the activity through handleFinish, and chatId stays null.
        if (getIntent() != null && getIntent().hasExtra(CHAT_ID) && getIntent().getStringExtra(CHAT_ID) != null) {
            chatId = getIntent().getStringExtra(CHAT_ID);
        } else {
            handleFinish(null);
        }
    }

    /**
     * Acts only while the chat is open, so a back press followed by onStop closes and unsubscribes
     * just once.
     */
    private void closeChat() {
        if (!wasChatClosed) {
            getGrid().getChatRoomManager().closeChat(chatId);
            getGrid().getChatRoomManager().unsubscribe(chatRoomListener);
            wasChatClosed = true;
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra(CHAT_ID)) {
            String newChatId = intent.getStringExtra(CHAT_ID);
            // An empty id or the current id is ignored; closing first sets wasChatClosed, which
            // openChat needs before it will subscribe and open the new id.
            if (!TextUtils.isEmpty(newChatId) && !newChatId.equals(chatId)) {
                closeChat();
                openChat(newChatId);
            }
        }
    }

    /**
     * While a chat is already open the opening block is skipped, so a different id passed here is
     * ignored; only the reconnect check runs on every call.
     */
    private void openChat(String chatIdToOpen) {
        if (wasChatClosed) {
            if (chatIdToOpen != null) {
                Log.d(TAG, "openChat() called with: chatId  = [" + chatIdToOpen + "]");
                // The listener is subscribed before openChat is requested, so events that follow
                // from the request can reach it.
                getGrid().getChatRoomManager().subscribe(chatRoomListener);
                chatId = chatIdToOpen;
                getGrid().getChatRoomManager().openChat(chatId);
                wasChatClosed = false;
            } else {
                // A null id ends the activity rather than opening anything.
                handleFinish(null);
            }
        }
        if (!getConnectionManager().isConnected()) {
            getGrid().getConnectionManager().reconnect();
        }
    }

    public String getChatId() {
        return chatId;
    }

    public CopyOnWriteArrayList<RosterUser> getMembers() {
        return members;
    }

    /**
     * An empty cached room list is treated like a missing one; the fetched list comes back through
     * dataProviderObtainingCallback on the UI thread.
     */
    protected void populateChatMembers() {
        if (ChatRoomProvider.INSTANCE.get() != null && !ChatRoomProvider.INSTANCE.get().getChatRooms().isEmpty()) {
            populateMembers(ChatRoomProvider.INSTANCE.get());
        } else {
            ChatRoomProvider.INSTANCE.obtain(dataProviderObtainingCallback);
        }
    }

    private void populateMembers(ChatRoomList data) {
        // Reset first so a room list without this chat does not leave members of an earlier chat
        // in memberIds.
        memberIds = null;
        for (ChatRoom chatRoom : data.getChatRooms()) {
            if (chatRoom.getChatId() != null && chatRoom.getChatId().equals(chatId)) {
                memberIds = chatRoom.getMembers();
                break;
            }
        }
        // If no room matches this chat id, no roster lookup is made and the members of a
        // previous chat are cleared.
        if (memberIds == null) {
            members.clear();
            chatMembersLoaded();
        } else {
            // Same cache-or-fetch rule for the roster; a fetched roster with no users, or a fetch
            // error, ends without calling chatMembersLoaded.
            if (RosterProvider.INSTANCE.get() != null && !RosterProvider.INSTANCE.get().getUsers().isEmpty()) {
                populateRosterMembers(RosterProvider.INSTANCE.get());
            } else {
                RosterProvider.INSTANCE.obtain(new DataProviderObtainingCallback<Roster>() {
                    @Override
                    public void onSuccess(final Roster data) {
                        runOnUiThread(() -> {
                            if (!data.getUsers().isEmpty()) {
                                populateRosterMembers(data);
                            }
                        });
                    }

                    @Override
                    public void onError(final String message) {
                        Log.d(TAG, "onError() called with: message = [" + message + "]");
                    }
                });
            }
        }
    }

    /**
     * For each roster user, in roster order, the inner loop stops at the first member id equal to
     * the user's ID field, so a user is added at most once; roster users with ids 1, 2, 3 and
     * member ids [3, 1] give members in the order 1, 3.
     */
    private void populateRosterMembers(Roster roster) {
        members.clear();
        for (RosterUser user : roster.getUsers()) {
            for (ChatMember member : memberIds) {
                if (member.getId().equals(user.getFieldValue(RosterUser.ID))) {
                    members.add(user);
                    break;
                }
            }
        }
        chatMembersLoaded();
    }

    /**
     * A null error shows a generic text instead of a message.
     */
    private void showError(GridError error) {
        if (error == null) {
            Toast.makeText(this, "Error occurred.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, error.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts to the UI thread so callers on any thread can use it; the message is logged only when
     * non-empty.
     */
    private void handleFinish(final GridError error) {
        runOnUiThread(() -> {
            if (error != null && !TextUtils.isEmpty(error.getErrorMessage())) {
                Log.i(TAG, error.getErrorMessage());
            }
            finish();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        connectionStateUpdate();
        openChat(chatId);
        populateChatMembers();
        getConnectionManager().subscribe(authListener);
        getGrid().getChatManager().subscribe(chatListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        closeChat();
        getConnectionManager().unsubscribe(authListener);
        getGrid().getChatManager().unsubscribe(chatListener);
    }

    //Listener which notifies about connection
    AuthListener authListener = new AuthListener() {
        // On each connection the chat is opened again if it is marked closed, for example after a
        // delete.
        @Override
        public void onConnected() {
            runOnUiThread(() -> {
                connectionStateUpdate();
                openChat(chatId);
            });
        }

        // Unlike onConnected, this and onDisconnected call connectionStateUpdate on the notifying
        // thread without posting to the UI thread.
        @Override
        public void onConnecting() {
            connectionStateUpdate();
        }

        @Override
        public void onDisconnected() {
            connectionStateUpdate();
        }

        @Override
        public void onError(GridError error) {
            // A null error is logged as an unknown error.
            String err = error == null ? "unknown error" : error.getErrorMessage();
            Log.e(TAG, "onError: " + err);
        }
    };

    //Listener which notifies about added and deleted chats
    ChatListenerAdapter chatListener = new ChatListenerAdapter() {
        @Override
        public void onChatAdd(ChatRoom... chatRooms) {
            for (ChatRoom chatRoom : chatRooms) {
                if (Objects.equals(chatRoom.getChatId(), getChatId())) {
                    openChat(chatId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatAdded();
                        }
                    });
                    break;
                }
            }
        }

        @Override
        public void onChatDelete(ChatRoom... chatRooms) {
            for (ChatRoom chatRoom : chatRooms) {
                if (Objects.equals(chatRoom.getChatId(), getChatId())) {
                    runOnUiThread(() -> {
                        chatDeleted();
                        if (!wasChatClosed) {
                            getGrid().getChatRoomManager().unsubscribe(chatRoomListener);
                        }
                        wasChatClosed = true;
                    });
                    break;
                }
            }
        }
    };

    //Listener which notifies about events of the open chat
    ChatRoomAdapterListener chatRoomListener = new ChatRoomAdapterListener() {


        @Override
        public void onChatOpened(final String chatId) {
            runOnUiThread(() -> {
                populateChatMembers();
                chatOpened();
            });
        }

        @Override
        public void onChatClosed(final String chatId) {
            runOnUiThread(() -> chatClosed());
        }


        @Override
        public void onChatError(final GridError error) {
            runOnUiThread(() -> handleFinish(error));
        }

        @Override
        public void onError(final GridError error) {
            // A null error shows the generic toast; the codes are routed by the switch below, and
            // unlisted codes are shown as a toast.
            runOnUiThread(() -> {
                if (error == null) {
                    showError(null);
                } else
                    switch (error.getErrorCode()) {
                        // This code is handled the same way as an ended upload.
                        case "11300":
                            onUploadEnd();
                            break;
                        case "11314":
                        case "11315":
                        case "11308":
                            // These errors are not shown to the user
                            break;
                        case "11306":
                            // Chat history could not be received
                            chatHistoryReceivedError(error.getErrorMessage());
                            break;
                        default:
                            showError(error);
                            break;
                    }
            });
        }

        @Override
        public synchronized void onChatHistory(final List<ChatMessage> messageHistory) {
            runOnUiThread(() -> chatHistoryReceived(messageHistory));

        }

        @Override
        public void onChatHistoryOlder(final List<ChatMessage> messageHistory) {
            runOnUiThread(() -> chatHistoryReceivedOlder(messageHistory));
        }

        @Override
        public void onChatMessageAdded(final ChatMessage message) {
            runOnUiThread(() -> chatMessageAdded(message));
        }

        @Override
        public void onChatMessageRemoved(final ChatMessage message) {
            Log.d(TAG, "onChatMessageRemoved: ");
            runOnUiThread(() -> chatMessageRemoved(message));
        }

        @Override
        public void onChatMessageUpdated(final ChatMessage message) {
            runOnUiThread(() -> chatMessageUpdated(message));
        }

        @Override
        public void onChatMessageStatusUpdated(final ChatMessage message) {
            runOnUiThread(() -> chatMessageStatusUpdated(message));
        }

        @Override
        public void onUploadStarted() {
            runOnUiThread(() -> {
                onUploadStart();
            });
        }

        @Override
        public void onUploadEnded() {
            runOnUiThread(() -> {
                onUploadEnd();
            });
        }
    };

    /**
     * Used by populateChatMembers; an error is only logged, so chatMembersLoaded is not called
     * then.
     */
    DataProviderObtainingCallback<ChatRoomList> dataProviderObtainingCallback = new DataProviderObtainingCallback<ChatRoomList>() {
        @Override
        public void onSuccess(final ChatRoomList data) {
            runOnUiThread(() -> populateMembers(data));
        }

        @Override
        public void onError(final String message) {
            Log.d(TAG, "onError() called with: message = [" + message + "]");
        }
    };

    /**
     * Each hook from chatOpened through chatMembersLoaded is invoked on the UI thread.
     */
    public abstract void chatOpened();

    public abstract void chatAdded();

    public abstract void chatDeleted();

    public abstract void chatClosed();

    public abstract void chatHistoryReceived(List<ChatMessage> messages);

    public abstract void chatHistoryReceivedOlder(List<ChatMessage> messages);

    public abstract void chatHistoryReceivedError(String error);

    public abstract void chatMessageAdded(ChatMessage message);

    public abstract void chatMessageRemoved(ChatMessage message);

    public abstract void chatMessageUpdated(ChatMessage message);

    public abstract void chatMessageStatusUpdated(ChatMessage message);

    public abstract void onUploadStart();

    public abstract void onUploadEnd();

    public abstract void chatMembersLoaded();

    /**
     * Called from onStart and onConnected on the UI thread, and directly from onConnecting and
     * onDisconnected on the notifying thread.
     */
    public abstract void connectionStateUpdate();
}
