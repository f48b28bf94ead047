/*
 * Keeps one default chat-room client plus extra clients registered by class, and passes each write
 * on to them. Insert, update and delete go to the default client first; only after it succeeds do
 * the registered clients get the same call, and in the callback forms a counting wrapper merges
 * their answers into one outer result. Reads come from the default client, except getData by
 * class, which reads a registered client and can fill it from the default data. Registering a
 * client copies the default client's current list into it. A default client error goes straight to
 * the caller and leaves registered clients untouched.
 */
package com.galvevik.vera.grid.chatroom;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvevik.vera.grid.chatroom.client.ChatRoomDataClient;
import com.galvevik.vera.grid.chatroom.client.ChatRoomDataClientManagement;
import com.galvevik.vera.grid.chatroom.client.ChatRoomDefaultClient;
import com.galvevik.vera.grid.chatroom.client.ChatRoomList;
import com.galvevik.vera.grid.data.DataProvider;
import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.database.PersistableModel;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Chat rooms provider for managing multiple different chat rooms clients. */
public enum ChatRoomProvider implements DataProvider<ChatRoomList>, ChatRoomDataClientManagement {

  /**
   * The single enum constant holds all provider state, so every caller shares one client map and
   * one default client.
   */
  INSTANCE {
    private static final String TAG = "ChatRoomProvider";
    // Keyed by the client's runtime class, so at most one client per class is held: registering a
    // second instance of the same class replaces the first, and unregistering any instance of that
    // class removes whichever one is stored.
    private ConcurrentHashMap<Class, ChatRoomDataClient> clients = new ConcurrentHashMap<>();
    // The default client is never put in the map, because register and unregister both reject it,
    // so it is reached only through this field.
    private ChatRoomDefaultClient chatDefaultClient = new ChatRoomDefaultClient();

    @Override
    public void register(@NonNull final ChatRoomDataClient client)
        throws IllegalArgumentException {
      if (client instanceof ChatRoomDefaultClient) {
        throw new IllegalArgumentException("Not allowed to register ChatRoom default data client.");
      }
      clients.put(client.getClass(), client);
      // Seeds the new client with the default client's current list as a full, non-partial insert;
      // if the default client has no list yet, nothing is copied.
      ChatRoomList chatRooms = chatDefaultClient.get();
      if (chatRooms != null) {  // sync
        client.insert(chatRooms, false, new DataProviderCallback() {
          @Override
          public void onSuccess() {
            // intentionally empty
          }

          @Override
          public void onError(@NonNull String message) {
            // A failed seeding insert surfaces as an IllegalStateException thrown from inside the
            // client's callback rather than from register itself.
            throw new IllegalStateException(message);
          }
        });
      }
    }

    @Override
    public void unregister(@NonNull ChatRoomDataClient client) throws IllegalArgumentException {
      if (client instanceof ChatRoomDefaultClient) {
        throw new IllegalArgumentException("Not allowed to unregister ChatRoom default data client.");
      }
      clients.remove(client.getClass());
    }

    @Override
    public void insert(@NonNull final ChatRoomList chatRoomList, final boolean partialInsert,
                       @NonNull final DataProviderCallback callback) {
      // Registered clients are asked to insert only once the default client reports success, so a
      // default failure leaves them unchanged.
      chatDefaultClient.insert(chatRoomList, partialInsert, new DataProviderCallback() {
        @Override
        public void onSuccess() {
          // With no registered clients the wrapper would expect zero answers, and its counts start
          // above zero after the first answer, so it would never report; the caller is answered
          // directly instead.
          if (clients.isEmpty()) {
            callback.onSuccess();
          } else {
            Iterator<ChatRoomDataClient> iterator = clients.values().iterator();
            // One wrapper is shared by every client in the loop so that the caller gets a single
            // combined answer after all clients reply.
            DataProviderCallbackWrapper wrapper = new DataProviderCallbackWrapper(callback);
            while (iterator.hasNext()) {
              iterator.next().insert(chatRoomList, partialInsert, wrapper);
            }
          }
        }

        @Override
        public void onError(@NonNull String message) {
          // gracefully return default client error.
          callback.onError(message);
        }
      });
    }

    @Override
    public boolean insert(final ChatRoomList data, final boolean partialInsert) {
      // The returned value reflects only the default client; registered clients are called only
      // when it is true, and their own results are not consulted.
      boolean result = chatDefaultClient.insert(data, partialInsert);
      if (result) {
        if (clients.isEmpty()) {
          return true;
        }
        for (ChatRoomDataClient client : clients.values()) {
          client.insert(data, partialInsert);
        }
      }
      return result;
    }

    @Override
    public void update(@Nullable final DataProviderCallback callback) {
      // Follows the same order as the callback form of insert; the caller's callback may be null,
      // and then no result is reported either way.
      chatDefaultClient.update(new DataProviderCallback() {
        @Override
        public void onSuccess() {
          if (clients.isEmpty()) {
            if (callback != null) callback.onSuccess();
          } else {
            Iterator<ChatRoomDataClient> iterator = clients.values().iterator();
            DataProviderCallbackWrapper wrapper = new DataProviderCallbackWrapper(callback);
            while (iterator.hasNext()) {
              iterator.next().update(wrapper);
            }
          }
        }

        @Override
        public void onError(@NonNull String message) {
          // gracefully return default client error.
          if (callback != null) callback.onError(message);
        }
      });
    }

    @Override
    public boolean update() {
      boolean result = chatDefaultClient.update();
      if (result) {
        if (clients.isEmpty()) {
          return true;
        }
        for (ChatRoomDataClient client : clients.values()) {
          client.update();
        }
      }
      return result;
    }

    @Override
    public void delete(final ChatRoomList data, @Nullable final DataProviderCallback callback) {
      // A null list selects the no-argument delete overload on the default client and then on each
      // registered client; a non-null list is passed to the data-taking overload on each.
      if (data == null) {
        chatDefaultClient.delete(new DataProviderCallback() {
          @Override
          public void onSuccess() {
            if (clients.isEmpty()) {
              if (callback != null) callback.onSuccess();
            } else {
              Iterator<ChatRoomDataClient> iterator = clients.values().iterator();
              DataProviderCallbackWrapper wrapper = new DataProviderCallbackWrapper(callback);
              while (iterator.hasNext()) {
                iterator.next().delete(wrapper);
              }
            }
          }

          @Override
          public void onError(@NonNull String message) {
            // gracefully return default client error.
            if (callback != null) callback.onError(message);
          }
        });
      } else {
        chatDefaultClient.delete(data, new DataProviderCallback() {
          @Override
          public void onSuccess() {
            if (clients.isEmpty()) {
              if (callback != null) callback.onSuccess();
            } else {
              Iterator<ChatRoomDataClient> iterator = clients.values().iterator();
              DataProviderCallbackWrapper wrapper = new DataProviderCallbackWrapper(callback);
              while (iterator.hasNext()) {
                iterator.next().delete(data, wrapper);
              }
            }
          }

          @Override
          public void onError(@NonNull String message) {
            // gracefully return default client error.
            if (callback != null) callback.onError(message);
          }
        });
      }
    }

    @Override
    public boolean delete(final ChatRoomList data) {
      Log.d(TAG, "Delete chat rooms");
      // The list is passed on as given, including null, first to the default client and then to
      // each registered client if that succeeds.
      boolean result = chatDefaultClient.delete(data);
      if (result) {
        if (clients.isEmpty()) {
          return true;
        }
        for (ChatRoomDataClient client : clients.values()) {
          client.delete(data);
        }
      }
      return result;
    }

    @Override
    public void obtain(@NonNull final DataProviderObtainingCallback<ChatRoomList> callback) {
      // Obtaining reads only the default client; registered clients are not consulted.
      chatDefaultClient.obtain(callback);
    }

    @Override
    public ChatRoomList obtain() {
      return chatDefaultClient.obtain();
    }

    @Override
    public ChatRoomDataClient getDefaultDataClient() {
      return chatDefaultClient;
    }

    @Override
    public ChatRoomList get() {
      return chatDefaultClient.get();
    }

    /**
     * Returns the data of the client registered for the given class,
     * or the same as {@link #getData()} for the default client class.
     */
    @Override
    @Nullable
    public ChatRoomList getData(@NonNull Class clazz) {
      if (clazz.equals(ChatRoomDefaultClient.class)) {
        return getData();
      }
      ChatRoomDataClient client = clients.get(clazz);
      if (client != null) {
        return client.get();
      }
      return null;
    }

    /**
     * Same as {@link #get()}
     */
    @Override
    @Nullable
    public ChatRoomList getData() {
      return chatDefaultClient.get();
    }

    @Override
    public void getData(@NonNull final Class clazz,
                        @NonNull final DataProviderObtainingCallback<ChatRoomList> callback) {
      // Unlike the synchronous overload, the default client class is not special-cased here; since
      // the default client is never in the map, its class ends in the not-registered error.
      final ChatRoomDataClient client = clients.get(clazz);
      if (client != null) {
        // A client that already holds data answers at once; a client without data is first filled
        // from the list the default client obtains, and that same list is then returned.
        ChatRoomList chatRooms = client.get();
        if (chatRooms != null) {
          callback.onSuccess(chatRooms);
        } else {
          // get default client and initialize chat room client
          chatDefaultClient.obtain(new DataProviderObtainingCallback<ChatRoomList>() {
            @Override
            public void onSuccess(@NonNull final ChatRoomList chatRoomList) {
              // A full insert leaves the client holding the default client's list; the caller
              // receives the list only after this insert succeeds.
              client.insert(chatRoomList, false, new DataProviderCallback() {
                @Override
                public void onSuccess() {
                  callback.onSuccess(chatRoomList);
                }

                @Override
                public void onError(@NonNull String message) {
                  // gracefully return default client error.
                  callback.onError(message);
                }
              });
            }

            @Override
            public void onError(@NonNull String message) {
              // gracefully return default client error.
              callback.onError(message);
            }
          });
        }
      } else {
        callback.onError("ChatRoomList client not registered: " + clazz);
      }
    }

    @Override
    public void onMyPresenceDiff(String presencePerspective, String capabilityPerspective, String
        substatusPerspective) {
      // intentionally empty
    }

    @Override
    public boolean noDiff() {
      return false;
    }

    @Override
    public void onDataUpdate(Collection<? extends PersistableModel> data){
      // The default client is notified before the registered clients, which follow in map
      // iteration order.
      this.chatDefaultClient.onItemsUpdated(data);
      for(ChatRoomDataClient client : clients.values()){
        client.onItemsUpdated(data);
      }
    }

    // Counts the answers from registered clients. Once successes plus failures equal the number of
    // clients registered when the wrapper was created, the outer callback gets a single result. Example: with 3
    // clients, 2 successes and 1 failure produce onError("Not all clients succeed.") when the
    // third answer arrives.
    final class DataProviderCallbackWrapper implements DataProviderCallback {
      /**
       * May be null when update or delete was called without a callback; the counts still advance
       * but nothing is reported.
       */
      DataProviderCallback callback;
      final AtomicInteger clientsFailed = new AtomicInteger();
      final AtomicInteger clientsSucceed = new AtomicInteger();
      /**
       * Fixed when the wrapper is built, just before the loop that calls each client.
       */
      final int expected = clients.size();
      /**
       * Lets only the first thread that sees the total reach expected invoke the outer callback,
       * so two answers arriving together cannot report twice.
       */
      final AtomicBoolean done = new AtomicBoolean();

      DataProviderCallbackWrapper(final DataProviderCallback callback) {
        this.callback = callback;
      }

      @Override
      public void onSuccess() {
        int succeedNow = clientsSucceed.incrementAndGet();
        int failed = clientsFailed.get();
        // A report goes out only when this answer completes the total. Example: expected 2, first
        // success gives 1 + 0, no report; second success gives 2 + 0 with no failures, so
        // onSuccess.
        if (succeedNow + failed == expected && callback != null && done.compareAndSet(false, true)) {
          if (failed == 0) {
            callback.onSuccess();
          } else {
            callback.onError("Not all clients succeed.");
          }
        }
      }

      @Override
      public void onError(@NonNull String message) {
        int failedNow = clientsFailed.incrementAndGet();
        int succeed = clientsSucceed.get();
        // Any failure makes the combined result an error, and each client's own message is
        // replaced by the generic one.
        if (failedNow + succeed == expected && callback != null && done.compareAndSet(false, true)) {
          callback.onError("Not all clients succeed.");
        }
      }
    }
  }
}
