/*
 * Keeps the client's chat rooms in step with the server and sends chat-management requests to it.
 * Each request method builds a JSON payload with ChatMapper, pushes it on the chat management
 * channel under an event name, and on the reply notifies public subscribers, then internal
 * subscribers, then the optional per-call callback. Inbound "meeting_list" and "meeting_diff"
 * messages go to a single-thread executor. There a full list replaces every stored room, and a
 * diff adds, removes or updates rooms in ChatRoomProvider before anyone is told. The join reply
 * carries the user id, which is saved into the active auth model.
 */
package com.galvevik.vera.grid;

import android.util.Log;

import com.galvevik.vera.grid.auth.AuthModel;
import com.galvevik.vera.grid.auth.AuthModelProvider;
import com.galvevik.vera.grid.auth.AuthModelProviderCallback;
import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelStackListener;
import com.galvevik.vera.grid.channel.impl.chat.ChatManagementJoinParams;
import com.galvevik.vera.grid.channel.impl.chat.ChatManagementJoinParamsMapper;
import com.galvevik.vera.grid.chat.client.ChatMessageProvider;
import com.galvevik.vera.grid.chatroom.AddChatMemberCallback;
import com.galvevik.vera.grid.chatroom.AddChatMembersCallback;
import com.galvevik.vera.grid.chatroom.CHAT_TYPE;
import com.galvevik.vera.grid.chatroom.ChatListener;
import com.galvevik.vera.grid.chatroom.ChatRoom;
import com.galvevik.vera.grid.chatroom.ChatRoomChangeRoleCallback;
import com.galvevik.vera.grid.chatroom.ChatRoomDeleteCallback;
import com.galvevik.vera.grid.chatroom.ChatRoomLeaveCallback;
import com.galvevik.vera.grid.chatroom.ChatRoomMapper;
import com.galvevik.vera.grid.chatroom.ChatRoomProvider;
import com.galvevik.vera.grid.chatroom.ChatRoomUpdateCallback;
import com.galvevik.vera.grid.chatroom.CreateRoomChatCallback;
import com.galvevik.vera.grid.chatroom.DiffChatRoomOperation;
import com.galvevik.vera.grid.chatroom.GetChatRoomsCallback;
import com.galvevik.vera.grid.chatroom.IChatManager;
import com.galvevik.vera.grid.chatroom.RemoveChatMemberCallback;
import com.galvevik.vera.grid.chatroom.client.ChatRoomDataClient;
import com.galvevik.vera.grid.chatroom.client.ChatRoomList;
import com.galvevik.vera.grid.chatroom.client.ChatRoomListDefault;
import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.ErrorType;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.mapper.ChatDiffAddDeserializer;
import com.galvevik.vera.grid.mapper.ChatMapper;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.roster.diff.DiffResult;
import com.galvevik.vera.grid.utils.LogNonFatalsHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts both as the IChatManager API and as a listener on the channel stack. Events reach the
 * subscriber lists inherited from GridConnectedManager through the two notify overrides below.
 */
public class ChatManager
extends GridConnectedManager<ChatListener, ChatManager.ChatEvent>
implements IChatManager, ChannelStackListener
{
    /**
     * Taken from the runtime class, so a subclass logs under its own simple name rather than
     * ChatManager.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Event kinds passed to the notify methods. Only some have a case there; the rest, such as
     * CHAT_OPENED or CHAT_HISTORY, fall into the default branch and are only logged.
     */
    enum ChatEvent {
        CHAT_CREATE,
        CHAT_CREATE_ERROR,
        CHAT_UPDATE,
        CHAT_UPDATE_ERROR,
        CHAT_ADD,
        CHAT_ADD_ERROR,
        CHAT_DELETE,
        CHAT_DELETE_ERROR,
        CHAT_ADD_MEMBER,
        CHAT_ADD_MEMBER_ERROR,
        CHAT_REMOVE_MEMBER,
        CHAT_REMOVE_MEMBER_ERROR,
        CHAT_OPENED,
        CHAT_CLOSED,
        CHAT_MESSAGE_ADDED,
        CHAT_MESSAGE_UPDATED,
        CHAT_MESSAGE_REMOVED,
        CHAT_HISTORY,
        CHAT_USER_ID_UPDATED,
        ERROR,
    }
    /**
     * Server event names bound in getListenerMap: a full room list replaces the store, and a diff
     * patches it.
     */
    private static final String ON_CHAT_LIST = "meeting_list";
    private static final String ON_CHAT_DIFF = "meeting_diff";

    /**
     * One worker thread, so inbound list and diff messages and client registration changes run one
     * at a time, in the order they were submitted. A slow task, such as a retrying list, delays
     * every task queued after it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Moves each full list off the calling thread; the envelope is final so the queued task can
     * capture it.
     */
    private IMessageCallback mChatListListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mChatListListener() called with: envelope = [" + envelope + "]");
            // Make chat list event communication asynchronous
            executor.execute(new Runnable() {
                // Calls chatListEvent at most three times and stops at the first true result.
                // Every failure is followed by a 300 ms sleep, even the third, so three failures
                // hold the single worker for about 900 ms plus processing time and delay any diff
                // queued behind it. Each attempt starts by clearing the store, so a retry always
                // rebuilds from empty.
                @Override public void run() {
                    // Try processing up to 3 times, with a short pause between failed attempts
                    for (int i = 0; i < 3 && !chatListEvent(envelope); i++) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "mChatListListener retry wait unable to execute.", e);
                            // Restores the interrupt flag that sleep cleared. With the flag set,
                            // later sleeps in this loop throw at once, so the remaining attempts
                            // run back to back.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            });
        }
    };

    /**
     * Diffs are not retried. They queue behind any pending list task, so they apply to the store
     * that task left.
     */
    private IMessageCallback mChatDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(final Envelope envelope) {
            Log.d(TAG, "mChatDiffListener() called with: envelope = [" + envelope + "]");
            // Make chat diff event communication asynchronous
            executor.execute(new Runnable() {
                @Override public void run() {
                    chatDiffEvent(envelope);
                }
            });
        }
    };

    /**
     * Channel errors are only logged here; no observer or callback hears of them.
     */
    @Override
    public void onError(GridError error) {
        Log.e(TAG, "channel on error: " + error.getErrorMessage());
    }

    /**
     * Join replies go to onJoinEvent, which stores the user id they carry.
     */
    @Override
    public void onJoin(Envelope envelope) {
        onJoinEvent(envelope);
    }

    /**
     * Adds nothing to the inherited registration.
     */
    @Override
    public void registerGridController(Grid gridController)
        throws GeneralSecurityException {
        super.registerGridController(gridController);
    }

    /**
     * Builds a new map on every call, binding the two server event names to their handlers.
     */
    Map<String, IMessageCallback> getListenerMap() {
        Map<String, IMessageCallback> map = new HashMap<>();

        map.put(ON_CHAT_LIST, mChatListListener);
        map.put(ON_CHAT_DIFF, mChatDiffListener);

        return map;
    }

    /**
     * A null memberId is passed on, and createChat wraps it in a one-element list, so
     * mapChatCreate receives a list of size one whose only element is null, not an empty list.
     */
    @Override
    public void createChat(CHAT_TYPE chatType, final CreateRoomChatCallback callback) {
        createChat(chatType, null, callback);
    }

    /**
     * Wraps the single member in an immutable one-element list and leaves the room name null, so
     * one-to-one and group creation share one request path.
     */
    @Override
    public void createChat(CHAT_TYPE chatType, final String memberId, final CreateRoomChatCallback callback) {
        createGroupChat(chatType, Collections.singletonList(memberId), null, callback);
    }

    /**
     * Pushes create_meeting with a payload mapped from the type, the members and the name. The
     * mapper is final because the reply handler reuses it to read the new chat id out of the
     * response payload.
     */
    @Override
    public void createGroupChat(CHAT_TYPE chatType, List<String> membersIds, String chatRoomName,
        final CreateRoomChatCallback callback)
    {
        final ChatMapper mapper = new ChatMapper();
        grid.getChatManagementChannelInternal().push(
            "create_meeting",
            mapper.mapChatCreate(chatType, membersIds, chatRoomName),
            new EnvelopeCallback() {
                @Override
                public void onSuccess(Envelope envelope) {
                    // The id is read from the reply payload and given to subscribers before the
                    // caller's callback, so a subscriber may see the new room id first.
                    String chatId = mapper.mapChatCreateResponse(envelope.getPayload());
                    notifyObservers(ChatEvent.CHAT_CREATE, chatId);
                    notifyInternalObservers(ChatEvent.CHAT_CREATE, chatId);

                    if (callback != null) {
                        callback.onChatCreate(chatId);
                    }
                }

                @Override
                public void onError(GridError error) {
                    Log.e(TAG, "onError: " + error.toString());
                    // The raw channel error goes through the error manager first, so subscribers
                    // and the callback all receive the same prepared object. Every request method
                    // below handles errors this way.
                    GridError gridError = grid.getErrorManager().prepareGridError(error);
                    notifyObservers(ChatEvent.CHAT_CREATE_ERROR, gridError);
                    notifyInternalObservers(ChatEvent.CHAT_CREATE_ERROR, gridError);

                    if (callback != null) {
                        callback.onChatCreatedError(gridError);
                    }
                }
            }
        );
    }

    /**
     * Sends a map of field updates under update_meeting. updateChatName and updateChatFavorite use
     * the same event name and differ only in the payload the mapper builds.
     */
    @Override
    public void updateChat(String chatId, Map<String, String> updates, final ChatRoomUpdateCallback callback) {
        ChatMapper mapper = new ChatMapper();
        JsonNode payload = mapper.mapChatUpdate(chatId, updates);
        grid.getChatManagementChannelInternal().push("update_meeting", payload, new PushCallback() {
            @Override
            public void onSuccess() {
                // A push success carries no payload, so observers only learn that some update
                // happened, not which chat or which field.
                notifyObservers(ChatEvent.CHAT_UPDATE);
                notifyInternalObservers(ChatEvent.CHAT_UPDATE);

                if (callback != null) {
                    callback.onChatUpdate();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "onError: " + error.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(error);
                notifyObservers(ChatEvent.CHAT_UPDATE_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_UPDATE_ERROR, gridError);

                if (callback != null) {
                    callback.onChatUpdateError(gridError);
                }
            }
        });
    }

    /**
     * Same flow as updateChat, with a payload that holds only the new name.
     */
    @Override
    public void updateChatName(String chatId, String chatName, final ChatRoomUpdateCallback callback) {
        ChatMapper mapper = new ChatMapper();
        JsonNode payload = mapper.mapChatNameUpdate(chatId, chatName);
        grid.getChatManagementChannelInternal().push("update_meeting", payload, new PushCallback() {
            @Override
            public void onSuccess() {
                notifyObservers(ChatEvent.CHAT_UPDATE);
                notifyInternalObservers(ChatEvent.CHAT_UPDATE);

                if (callback != null) {
                    callback.onChatUpdate();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "onError: " + error.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(error);
                notifyObservers(ChatEvent.CHAT_UPDATE_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_UPDATE_ERROR, gridError);

                if (callback != null) {
                    callback.onChatUpdateError(gridError);
                }
            }
        });
    }

    /**
     * Same flow again; the payload carries only the favorite flag.
     */
    @Override
    public void updateChatFavorite(String chatId, boolean isFavorite, final ChatRoomUpdateCallback callback) {
        ChatMapper mapper = new ChatMapper();
        JsonNode payload = mapper.mapChatFavoriteUpdate(chatId, isFavorite);
        grid.getChatManagementChannelInternal().push("update_meeting", payload, new PushCallback() {
            @Override
            public void onSuccess() {
                notifyObservers(ChatEvent.CHAT_UPDATE);
                notifyInternalObservers(ChatEvent.CHAT_UPDATE);

                if (callback != null) {
                    callback.onChatUpdate();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "onError: " + error.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(error);
                notifyObservers(ChatEvent.CHAT_UPDATE_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_UPDATE_ERROR, gridError);

                if (callback != null) {
                    callback.onChatUpdateError(gridError);
                }
            }
        });
    }

    /**
     * Only sends the request. The local store is not touched here; removeChats, reached from diff
     * handling, is what deletes rooms locally.
     */
    @Override
    public void deleteChat(String chatId, final ChatRoomDeleteCallback callback) {
        ChatMapper mapper = new ChatMapper();
        JsonNode payload = mapper.mapChatDelete(chatId);
        grid.getChatManagementChannelInternal().push("delete_meeting", payload, new PushCallback() {
            @Override
            public void onSuccess() {
                // No rooms are passed, so notifyObservers builds a ChatRoom array of length 0 for
                // CHAT_DELETE. The diff path, by contrast, passes the deleted rooms.
                notifyObservers(ChatEvent.CHAT_DELETE);
                notifyInternalObservers(ChatEvent.CHAT_DELETE);

                if (callback != null) {
                    callback.onChatDelete();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "onError: " + error.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(error);
                notifyObservers(ChatEvent.CHAT_DELETE_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_DELETE_ERROR, gridError);

                if (callback != null) {
                    callback.onChatDeleteError(gridError);
                }
            }
        });
    }

    /**
     * Leave a current chatroom
     * @param chatId chat id
     * @param callback Response callback
     * @throws IllegalStateException In case when there is no ActiveModel available
     */
    @Override
    public void leaveChat(String chatId, final ChatRoomLeaveCallback callback) throws IllegalStateException {
        // The active model supplies the user's own id. Leaving is done by removing that id from
        // the room, so the CHAT_REMOVE_MEMBER events from removeMember fire before the leave
        // callback.
        AuthModel model = AuthModelProvider.INSTANCE.getActiveModel();

        if (model != null) {
            try {
                removeMember(chatId, model.getUserId(), new RemoveChatMemberCallback() {
                    @Override
                    public void onChatMemberRemoved() {
                        Log.d(TAG, "onChatMemberRemoved: ");
                        if (callback != null) {
                            callback.onChatLeave();
                        }
                    }

                    @Override
                    public void onChatMemberRemovedError(GridError gridError) {
                        Log.e(TAG, "onChatMemberRemovedError: " + gridError);
                        if (callback != null) {
                            callback.onChatLeaveError(gridError);
                        }
                    }
                });
            } catch (GeneralSecurityException e) {
                // getUserId is the call that can throw GeneralSecurityException here, since
                // removeMember declares none. The exception is rethrown unchecked with the same
                // message, and the original is only logged.
                Log.e(TAG, e.getMessage(), e);
                throw new IllegalStateException(e.getMessage());
            }
        } else {
            // Thrown synchronously, before any push, when no user is signed in.
            throw new IllegalStateException("no logged user found");
        }
    }

    /**
     * Role changes are reported through the generic CHAT_UPDATE and CHAT_UPDATE_ERROR events, so
     * subscribers cannot tell them apart from other updates.
     */
    @Override
    public void setRole(String chatId, String memberId, String role, final ChatRoomChangeRoleCallback callback) {
        ChatMapper mapper = new ChatMapper();
        JsonNode payload = mapper.mapSetRole(chatId, memberId, role);
        grid.getChatManagementChannelInternal().push("set_role", payload, new PushCallback() {
            @Override
            public void onSuccess() {
                notifyObservers(ChatEvent.CHAT_UPDATE);
                notifyInternalObservers(ChatEvent.CHAT_UPDATE);

                if (callback != null) {
                    callback.onChatMemberRoleChanged();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "onError: " + error.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(error);
                notifyObservers(ChatEvent.CHAT_UPDATE_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_UPDATE_ERROR, gridError);

                if (callback != null) {
                    callback.onChatMemberRoleChangeError(gridError);
                }
            }
        });
    }

    /**
     * The same add-or-remove payload shape serves add_member and remove_member; only the event
     * name differs.
     */
    @Override
    public void addMember(String chatRoomId, String memberId, final AddChatMemberCallback callback) {
        ChatMapper mapper = new ChatMapper();
        JsonNode payload = mapper.mapAddOrRemoveMember(chatRoomId, memberId);
        grid.getChatManagementChannelInternal().push("add_member", payload, new PushCallback() {
            @Override
            public void onSuccess() {
                // Observers get neither the room id nor the member id, so they cannot tell which
                // room changed.
                notifyObservers(ChatEvent.CHAT_ADD_MEMBER);
                notifyInternalObservers(ChatEvent.CHAT_ADD_MEMBER);

                if (callback != null) {
                    callback.onChatMemberAdded();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "onError: " + error.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(error);
                notifyObservers(ChatEvent.CHAT_ADD_MEMBER_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_ADD_MEMBER_ERROR, gridError);

                if (callback != null) {
                    callback.onChatMemberAddedError(gridError);
                }
            }
        });
    }

    /**
     * Batch variant with its own event name. Subscribers still get a single CHAT_ADD_MEMBER
     * without member ids, whatever the list size.
     */
    @Override
    public void addMembers(String chatRoomId, List<String> membersIds, final AddChatMembersCallback callback) {
        ChatMapper mapper = new ChatMapper();
        JsonNode payload = mapper.mapAddOrRemoveMultipleMembers(chatRoomId, membersIds);
        grid.getChatManagementChannelInternal().push("add_members", payload, new PushCallback() {
            @Override
            public void onSuccess() {
                notifyObservers(ChatEvent.CHAT_ADD_MEMBER);
                notifyInternalObservers(ChatEvent.CHAT_ADD_MEMBER);

                if (callback != null) {
                    callback.onChatMembersAdded();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "onError: " + error.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(error);
                notifyObservers(ChatEvent.CHAT_ADD_MEMBER_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_ADD_MEMBER_ERROR, gridError);

                if (callback != null) {
                    callback.onChatMembersAddedError(gridError);
                }
            }
        });
    }

    /**
     * Also reached through leaveChat, with the current user's id.
     */
    @Override
    public void removeMember(String chatRoomId, String memberId, final RemoveChatMemberCallback callback) {
        ChatMapper mapper = new ChatMapper();
        JsonNode payload = mapper.mapAddOrRemoveMember(chatRoomId, memberId);
        grid.getChatManagementChannelInternal().push("remove_member", payload, new PushCallback() {
            @Override
            public void onSuccess() {
                notifyObservers(ChatEvent.CHAT_REMOVE_MEMBER);
                notifyInternalObservers(ChatEvent.CHAT_REMOVE_MEMBER);

                if (callback != null) {
                    callback.onChatMemberRemoved();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "onError: " + error.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(error);
                notifyObservers(ChatEvent.CHAT_REMOVE_MEMBER_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_REMOVE_MEMBER_ERROR, gridError);

                if (callback != null) {
                    callback.onChatMemberRemovedError(gridError);
                }
            }
        });
    }

    /**
     * Uses the single-member callback type, so one onChatMemberRemoved call covers the whole
     * batch.
     */
    @Override
    public void removeMembers(String chatRoomId, List<String> membersIds, final RemoveChatMemberCallback callback) {
        ChatMapper mapper = new ChatMapper();
        JsonNode payload = mapper.mapAddOrRemoveMultipleMembers(chatRoomId, membersIds);
        grid.getChatManagementChannelInternal().push("remove_members", payload, new PushCallback() {
            @Override
            public void onSuccess() {
                notifyObservers(ChatEvent.CHAT_REMOVE_MEMBER);
                notifyInternalObservers(ChatEvent.CHAT_REMOVE_MEMBER);

                if (callback != null) {
                    callback.onChatMemberRemoved();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "onError: " + error.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(error);
                notifyObservers(ChatEvent.CHAT_REMOVE_MEMBER_ERROR, gridError);
                notifyInternalObservers(ChatEvent.CHAT_REMOVE_MEMBER_ERROR, gridError);

                if (callback != null) {
                    callback.onChatMemberRemovedError(gridError);
                }
            }
        });
    }

    /**
     * Requests every room with fetch_all; on success the callback is always called with true.
     * chatDiffEvent also calls this, with a null callback, when a local update fails.
     */
    @Override
    public void getAllChatRooms(final GetChatRoomsCallback callback) {
        ChatMapper mapper = new ChatMapper();
        JsonNode payload = mapper.mapGetChats();

        grid.getChatManagementChannelInternal().push("fetch_all", payload, new PushCallback() {
            @Override
            public void onSuccess() {
                // CHAT_HISTORY has no case in either notify method, so this only writes an "Event
                // not supported" log line per subscriber. The error branch below behaves the same
                // way, and the error reaches only the callback.
                notifyObservers(ChatEvent.CHAT_HISTORY);
                notifyInternalObservers(ChatEvent.CHAT_HISTORY);

                if (callback != null) {
                    callback.onGetChats(true);
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "onError: " + error.toString());
                GridError gridError = grid.getErrorManager().prepareGridError(error);
                notifyObservers(ChatEvent.CHAT_HISTORY, gridError);
                notifyInternalObservers(ChatEvent.CHAT_HISTORY, gridError);

                if (callback != null) {
                    callback.onGetChatsError(gridError);
                }
            }
        });
    }

    /**
     * Runs on the event executor, so it never overlaps a list or diff task. obtain is called
     * before register, and its result is discarded.
     */
    @Override
    public void registerClient(final ChatRoomDataClient client) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ChatRoomProvider.INSTANCE.obtain();
                ChatRoomProvider.INSTANCE.register(client);
            }
        });
    }

    /**
     * Queued like registration, so it takes effect only after every task submitted before it has
     * run.
     */
    @Override
    public void unregisterClient(final ChatRoomDataClient client) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ChatRoomProvider.INSTANCE.unregister(client);
            }
        });
    }

    /**
     * Dispatch for public subscribers. Cases that read param[0] need at least one argument, while
     * CHAT_ADD and CHAT_DELETE accept any number of rooms, including none.
     */
    @Override
    protected void notifyObservers(ChatEvent event, Object... param)
    {
        for (ChatListener observer : mSubscriberList) {
            switch (event) {
                case CHAT_CREATE:
                    observer.onChatCreate((String) param[0]);
                    break;
                case CHAT_CREATE_ERROR:
                    observer.onChatCreatedError((GridError) param[0]);
                    break;
                case CHAT_UPDATE:
                    observer.onChatUpdate();
                    break;
                case CHAT_UPDATE_ERROR:
                    observer.onChatUpdateError((GridError) param[0]);
                    break;
                case CHAT_ADD:
                    // The varargs arrive as Object[], which cannot be cast to ChatRoom[], so each
                    // element is cast and copied. For example, two rooms from insertChats give
                    // param.length 2 and a ChatRoom[2].
                    ChatRoom[] addedChatRooms = new ChatRoom[param.length];
                    for(int i = 0; i < param.length; i++) {
                        addedChatRooms[i] = (ChatRoom) param[i];
                    }
                    observer.onChatAdd(addedChatRooms);
                    break;
                case CHAT_ADD_ERROR:
                    observer.onChatAddError((GridError) param[0]);
                    break;
                case CHAT_USER_ID_UPDATED:
                    observer.onChatUserIdUpdated((String) param[0]);
                    break;
                case CHAT_DELETE:
                    ChatRoom[] deletedChatRooms = new ChatRoom[param.length];
                    for(int i = 0; i < param.length; i++) {
                        deletedChatRooms[i] = (ChatRoom) param[i];
                    }
                    observer.onChatDelete(deletedChatRooms);
                    break;
                case CHAT_DELETE_ERROR:
                    observer.onChatDeleteError((GridError) param[0]);
                    break;
                case CHAT_ADD_MEMBER:
                    observer.onChatMemberAdded();
                    break;
                case CHAT_ADD_MEMBER_ERROR:
                    observer.onChatMemberAddedError((GridError) param[0]);
                    break;
                case CHAT_REMOVE_MEMBER:
                    observer.onChatMemberRemoved();
                    break;
                case CHAT_REMOVE_MEMBER_ERROR:
                    observer.onChatMemberRemovedError((GridError) param[0]);
                    break;
                // Unhandled kinds such as CHAT_HISTORY end up here. They log once per subscriber,
                // and log nothing at all when the list is empty.
                default:
                    Log.e(TAG, "Event not supported: " + event);
            }
        }
    }

    /**
     * Same switch as notifyObservers, run over the internal list. Any change to one switch needs a
     * matching change in the other so both audiences keep getting the same events.
     */
    @Override
    protected void notifyInternalObservers(ChatEvent event, Object... param)
    {
        for (ChatListener observer : mSubscriberInternalList) {
            switch (event) {
                case CHAT_CREATE:
                    observer.onChatCreate((String) param[0]);
                    break;
                case CHAT_CREATE_ERROR:
                    observer.onChatCreatedError((GridError) param[0]);
                    break;
                case CHAT_UPDATE:
                    observer.onChatUpdate();
                    break;
                case CHAT_UPDATE_ERROR:
                    observer.onChatUpdateError((GridError) param[0]);
                    break;
                case CHAT_ADD:
                    ChatRoom[] addedChatRooms = new ChatRoom[param.length];
                    for(int i = 0; i < param.length; i++) {
                        addedChatRooms[i] = (ChatRoom) param[i];
                    }
                    observer.onChatAdd(addedChatRooms);
                    break;
                case CHAT_ADD_ERROR:
                    observer.onChatAddError((GridError) param[0]);
                    break;
                case CHAT_USER_ID_UPDATED:
                    observer.onChatUserIdUpdated((String) param[0]);
                    break;
                case CHAT_DELETE:
                    ChatRoom[] deletedChatRooms = new ChatRoom[param.length];
                    for(int i = 0; i < param.length; i++) {
                        deletedChatRooms[i] = (ChatRoom) param[i];
                    }
                    observer.onChatDelete(deletedChatRooms);
                    break;
                case CHAT_DELETE_ERROR:
                    observer.onChatDeleteError((GridError) param[0]);
                    break;
                case CHAT_ADD_MEMBER:
                    observer.onChatMemberAdded();
                    break;
                case CHAT_ADD_MEMBER_ERROR:
                    observer.onChatMemberAddedError((GridError) param[0]);
                    break;
                case CHAT_REMOVE_MEMBER:
                    observer.onChatMemberRemoved();
                    break;
                case CHAT_REMOVE_MEMBER_ERROR:
                    observer.onChatMemberRemovedError((GridError) param[0]);
                    break;
                default:
                    Log.e(TAG, "Event not supported: " + event);
            }
        }
    }

    /**
     * Handles chat list received from Grid
     * @param envelope message
     * @return true in case of success
     */
    protected boolean chatListEvent(final Envelope envelope) {
        // Clear list of ChatRooms
        if(ChatRoomProvider.INSTANCE.delete(null)) {
            // Fill chat level data
            ChatRoomList chatRoomList = ChatRoomMapper.MAP.fromJson(envelope.getPayload());
            // Insert filled ChatRooms
            boolean inserted = ChatRoomProvider.INSTANCE.insert(chatRoomList, false);

            // The delete has already emptied the store, so if this insert fails the store stays
            // empty. Returning false makes the retry loop in mChatListListener clear and insert
            // again.
            if (inserted) {
                Log.v(TAG, "Chats received: " + chatRoomList.getChatRooms().size());

                // Signal success operation
                return true;
            } else {
                // The whole envelope goes into the non-fatal report, so the rejected payload can
                // be inspected later.
                String message =
                    "Couldn't insert chats.\n" +
                    "Additional payload: " + envelope.toString();
                Log.v(TAG, message);
                LogNonFatalsHelper.log(ChatManager.class, "chatListEvent", new IllegalStateException(message));
                return false;
            }
        } else {
            // If clearing fails, nothing is parsed or inserted, and returning false triggers
            // another attempt.
            LogNonFatalsHelper.log(ChatManager.class, "chatListEvent", new IllegalStateException("Couldn't delete chat list."));
            return false;
        }
    }

    /**
     * Handles chat diff received from Grid
     * @param envelope message
     */
    protected void chatDiffEvent(final Envelope envelope) {
        //Get current collection
        ChatRoomList currentChatRoomList = ChatRoomProvider.INSTANCE.obtain();
        // The snapshot the diff is applied against. It is taken on the executor thread, so no
        // queued list or diff task runs while this one works.
        JsonNode payload = envelope.getPayload();
        DiffChatRoomOperation diffOperation = null;
        try {
            // A new Gson with ChatDiffAddDeserializer is built for every diff, so
            // DiffChatRoomOperation is always read through that adapter. The Jackson JsonNode is
            // turned into a string so Gson can parse it.
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(DiffChatRoomOperation.class, new ChatDiffAddDeserializer());
            Gson gson = gsonBuilder.create();

            // If the resulting diff is not successful, nothing more happens: no store change, no
            // notification and no refetch.
            diffOperation = gson.fromJson(payload.toString(), DiffChatRoomOperation.class);

            // Perform Diff Operation
            DiffResult<ChatRoom> diffResult = ChatRoomMapper.MAP.performChatDiffOperation(
                diffOperation,
                currentChatRoomList);

            //Get only the changed data from diff Operation
            if (diffResult.isSuccess()) {
                // Only a placeholder; each ADDED or REMOVED entry gets its own new list, so
                // inserts and deletes never mix rooms.
                ChatRoomList newChatRoomList = new ChatRoomListDefault();
                Map<DiffResult.DIFF_TYPE, Collection<ChatRoom>> affected =
                    diffResult.getAffected();

                // Gathers rooms from every entry seen so far, in order and without duplicates. It
                // is filled before the switch, so the UPDATED case passes on updated rooms plus
                // rooms from any ADDED or REMOVED entry iterated before it. For example, with
                // ADDED {A} then UPDATED {B}, onDataUpdate receives {A, B}. The order follows the
                // affected map's iteration.
                Set<ChatRoom> affectedObjects = new LinkedHashSet<>();
                for (Map.Entry<DiffResult.DIFF_TYPE, Collection<ChatRoom>> diffEntry : affected.entrySet()) {
                    // Prepare collection for updated list
                    affectedObjects.addAll(diffEntry.getValue());
                    switch (diffEntry.getKey()) {
                        case ADDED:
                            newChatRoomList = new ChatRoomListDefault();
                            newChatRoomList.addChats(diffEntry.getValue());
                            insertChats(newChatRoomList);
                            break;
                        case REMOVED:
                            newChatRoomList = new ChatRoomListDefault();
                            newChatRoomList.addChats(diffEntry.getValue());
                            removeChats(newChatRoomList);
                            break;
                        case UPDATED:
                            // updateChats takes no rooms. Its result only decides whether the
                            // affected rooms are passed to the provider or a full fetch_all is
                            // requested.
                            boolean successUpdate = updateChats();
                            if (successUpdate) {
                                notifyChatsAffected(affectedObjects);
                            } else {
                                // With a null callback, the result is seen only through observers,
                                // where CHAT_HISTORY is just logged.
                                getAllChatRooms(null);
                            }
                            break;
                    }
                }
            }
        } catch (JsonSyntaxException e) {
            // Only malformed JSON is caught, and the payload is appended to the reported
            // exception's message so the bad input is kept. Any other runtime exception ends the
            // task on the executor thread.
            Log.e(TAG, "chatDiffEvent: ", e);
            LogNonFatalsHelper.log(
                ChatManager.class,
                "chatDiffEvent",
                new JsonSyntaxException(e.getMessage() + " JSON:\n" + envelope.getPayload()));
        }
    }

    /**
     * Adds the rooms from an ADDED diff entry to the store, then tells both subscriber lists about
     * them. On failure, both lists get a CLIENT_ERROR GridError and a non-fatal is logged; nothing
     * is rolled back or fetched again.
     */
    private void insertChats(final ChatRoomList chatRoomList) {
        boolean isDone = ChatRoomProvider.INSTANCE.insert(chatRoomList, true);
        if (isDone) {
            Log.d(TAG, "insertChats() [ SUCCESS ]");
            // toArray yields an Object[] that becomes the varargs array itself, and
            // notifyObservers copies it into a ChatRoom[] of the same length.
            notifyObservers(ChatEvent.CHAT_ADD, chatRoomList.getChatRooms().toArray());
            notifyInternalObservers(ChatEvent.CHAT_ADD, chatRoomList.getChatRooms().toArray());
        } else {
            Log.d(TAG, "insertChats() [ FAILURE ]");
            GridError gridError = ErrorBuilder.transform(ErrorType.CLIENT_ERROR, "insertChats() [ FAILURE ]");
            notifyObservers(ChatEvent.CHAT_ADD_ERROR, gridError);
            notifyInternalObservers(ChatEvent.CHAT_ADD_ERROR, gridError);
            LogNonFatalsHelper.log(ChatManager.class, "insertChats", new IllegalStateException("insertChats() [ FAILURE ]"));
        }
    }

    /**
     * Deletes the rooms from the store and, separately, each room's messages. Message deletion
     * runs even when the room delete fails, and its outcome is only logged, never sent to
     * observers.
     */
    private void removeChats(final ChatRoomList chatRoomList) {
        boolean isDone = ChatRoomProvider.INSTANCE.delete(chatRoomList);
        int deletedChatMsgCounter = 0;
        for (ChatRoom room: chatRoomList.getChatRooms()) {
            boolean isMessageRemoved = ChatMessageProvider.INSTANCE.deleteChatMessages(room.getChatId());
            if (isMessageRemoved) {
                deletedChatMsgCounter++;
            }
        }

        // True only if every room's messages were deleted. With 3 rooms and 2 successful
        // deletions, 2 != 3 and a failure is logged; an empty list gives 0 == 0 and counts as
        // success.
        boolean areMsgRemoved = deletedChatMsgCounter == chatRoomList.getChatRooms().size();

        if (isDone) {
            Log.d(TAG, "removeChats() [ SUCCESS ]");
            notifyObservers(ChatEvent.CHAT_DELETE, chatRoomList.getChatRooms().toArray());
            notifyInternalObservers(ChatEvent.CHAT_DELETE, chatRoomList.getChatRooms().toArray());
        } else {
            Log.d(TAG, "removeChats() [ FAILURE ]");
            GridError gridError = ErrorBuilder.transform(ErrorType.CLIENT_ERROR, "removeChats() [ FAILURE ]");
            notifyObservers(ChatEvent.CHAT_DELETE_ERROR, gridError);
            notifyInternalObservers(ChatEvent.CHAT_DELETE_ERROR, gridError);

            LogNonFatalsHelper.log(ChatManager.class, "removeChats", new IllegalStateException("removeChats() [ FAILURE ]"));
        }

        if (areMsgRemoved) {
            Log.d(TAG, "removeChatMessages() [ SUCCESS ]");
        } else {
            LogNonFatalsHelper.log(ChatManager.class, "removeChatMessages", new IllegalStateException("removeChatMessages() [ FAILURE ]"));
        }
    }

    /**
     * Calls update with no arguments, so the provider decides which rooms it refreshes. The
     * boolean is returned unchanged, and chatDiffEvent uses it to choose between notifying and
     * refetching.
     */
    private boolean updateChats() {
        boolean isDone = ChatRoomProvider.INSTANCE.update();
        if (isDone) {
            Log.d(TAG, "updateChats() [ SUCCESS ]");
        } else {
            Log.d(TAG, "updateChats() [ FAILURE ]");
        }
        return isDone;
    }

    /**
     * Passes the set gathered in chatDiffEvent to the provider's data-update hook. This is the
     * only notice sent for UPDATED diffs; the subscriber lists are not called.
     */
    private void notifyChatsAffected(Collection<ChatRoom> affectedObjects) {
        ChatRoomProvider.INSTANCE.onDataUpdate(affectedObjects);
    }

    /**
     * Stores the user id from the join reply in the active auth model, trying fetchActiveModel
     * when no model is cached. A payload without user_id only logs a warning and leaves the model
     * unchanged.
     */
    private void onJoinEvent(Envelope envelope) {
        Log.d(TAG, "onJoinEvent: " + envelope.toString());
        AuthModel activeModel = AuthModelProvider.INSTANCE.getActiveModel();
        if (activeModel == null) {
            activeModel = AuthModelProvider.INSTANCE.fetchActiveModel();
        }
        ChatManagementJoinParams params = ChatManagementJoinParamsMapper.MAP.fromJson(envelope.getPayload());
        if (params.getUserId() != null) {
            // assign user id to active model
            try {
                // setUserId and getUserId both declare GeneralSecurityException, so the model
                // update and the later read each need their own catch.
                activeModel.setUserId(params.getUserId());
                // Saving is asynchronous, and the user id is announced only from onSuccess.
                // Internal subscribers hear it before public ones, the reverse of the order used
                // by the other methods.
                AuthModelProvider.INSTANCE.updateModel(activeModel, new AuthModelProviderCallback() {
                    @Override
                    public void onSuccess(AuthModel model) {
                        Log.d(TAG, "onJoinEvent() saving user id [ SUCCESS ]");
                        try {
                            notifyInternalObservers(ChatEvent.CHAT_USER_ID_UPDATED, model.getUserId());
                            notifyObservers(ChatEvent.CHAT_USER_ID_UPDATED, model.getUserId());
                        } catch (GeneralSecurityException e) {
                            Log.e(TAG, e.getMessage(), e);
                            // A failure to read the saved id is handled like a failed save and
                            // logs the same non-fatal.
                            onFailure();
                        }
                    }

                    @Override
                    public void onFailure() {
                        Log.d(TAG, "onJoinEvent() saving user id [ FAILED ]");
                        LogNonFatalsHelper.log(ChatManager.class, "onJoinEvent", new IllegalStateException("onJoinEvent() saving user id [ FAILED ]"));
                    }
                });
            } catch (GeneralSecurityException e) {
                // If setting the id throws, updateModel is never called and no observer is told.
                Log.d(TAG, e.getMessage(), e);
                LogNonFatalsHelper.log(ChatManager.class, "onJoinEvent", e);
            }
        } else {
            Log.w(TAG, "onJoinEvent() user_id is missing in payload");
        }
    }

}
