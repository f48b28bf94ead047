/*
 * Fans every phonebook operation out from one default client to any number of registered clients,
 * exposed as the single enum constant INSTANCE. Each write goes to the default client first, and
 * the registered clients are called only when it succeeds. Reads (get, getData, obtain) are served
 * from the default client's copy. Asynchronous writes gather client replies through
 * DataProviderCallbackWrapper and answer the caller once, while synchronous writes call the
 * clients but return only the default client's result. Registering a client also pushes the
 * default client's current phonebook into it, so a late client starts with the same data.
 */
package com.galvevik.vera.grid.phonebook;

import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.database.PersistableModel;
import com.galvevik.vera.grid.phonebook.clients.Phonebook;
import com.galvevik.vera.grid.phonebook.clients.PhonebookDataClient;
import com.galvevik.vera.grid.phonebook.clients.PhonebookDataClientManagement;
import com.galvevik.vera.grid.phonebook.clients.PhonebookDefaultClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public enum PhonebookProvider implements
		PhonebookDataProvider, PhonebookDataClientManagement {

	INSTANCE {

		// Registered clients, keyed by their toString() value. Registering a second client with
		// the same string replaces the first, and unregister removes by that string rather than by
		// identity.
		private final ConcurrentHashMap<String, PhonebookDataClient> clients = new ConcurrentHashMap<String, PhonebookDataClient>();
		// Created with the enum constant and never replaced. It cannot enter or leave the clients
		// map, because register and unregister reject its type.
		private final PhonebookDefaultClient defaultClient = new PhonebookDefaultClient();

		@Override
		public void register(final PhonebookDataClient client)
				throws IllegalArgumentException {
			// Rejects the default client, or any subclass of it, because every operation already
			// feeds it directly; registering it as well would give it each write twice.
			if (client instanceof PhonebookDefaultClient) {
				throw new IllegalArgumentException(
						"Not allowed to register Phonebook default data client.");
			}
			clients.put(client.toString(), client);
			// Seeds the new client with the default client's current phonebook, if there is one. A
			// failure reported through this callback surfaces as an IllegalStateException thrown
			// from onError.
			Phonebook phonebook = defaultClient.get();
			if (phonebook != null) {
				client.insert(phonebook, new DataProviderCallback() {

					@Override
					public void onSuccess() {
					}

					@Override
					public void onError(String reason) {
						throw new IllegalStateException(reason);
					}
				});
			}
		}

		@Override
		public void unregister(PhonebookDataClient client)
				throws IllegalArgumentException {
			if (client instanceof PhonebookDefaultClient) {
				throw new IllegalArgumentException(
						"Not allowed to unregister Phonebook default data client.");
			}
			clients.remove(client.toString());
		}

		@Override
		public void insert(final Phonebook phonebook, final boolean partilaInsert,
				final DataProviderCallback callback) {
			// The caller's callback gets the default client's failure directly. If the default
			// client succeeds, it gets the registered clients' combined result instead, or
			// succeeds at once when no clients are registered.
			defaultClient.insert(phonebook, new DataProviderCallback() {

				@Override
				public void onSuccess() {
					if (clients.isEmpty()) {
						callback.onSuccess();
						return;
					}
					// The wrapper snapshots the registered clients at this moment. Clients
					// registered or removed while replies are pending therefore do not change how
					// many replies it waits for.
					final DataProviderCallbackWrapper wrapper = new DataProviderCallbackWrapper(
							callback);
					for (PhonebookDataClient client : wrapper.targets) {
						client.insert(phonebook, wrapper);
					}
				}

				@Override
				public void onError(String reason) {
					callback.onError(reason);
				}
			});
		}

		@Override
		public boolean insert(Phonebook data, boolean partilaInsert) {
			// Registered clients are reached only when the default client accepts the data. Their
			// own boolean results are ignored, so the return value reflects the default client
			// alone; insertContacts, insertGroups, update, noDiff, delete, deleteContacts and
			// deleteGroups follow the same pattern.
			boolean result = defaultClient.insert(data);
			if (!result) {
				return result;
			}
			if (clients.isEmpty()) {
				return true;
			}
			for (PhonebookDataClient client : clients.values()) {
				client.insert(data);
			}
			return result;
		}

		@Override
		public void update(final DataProviderCallback callback) {
			// Same ordering as the asynchronous insert: the default client runs first, then every
			// registered client through one shared wrapper.
			defaultClient.update(new DataProviderCallback() {
				
				@Override
				public void onSuccess() {
					if (clients.isEmpty()) {
						callback.onSuccess();
						return;
					}
					final DataProviderCallbackWrapper wrapper = new DataProviderCallbackWrapper(
							callback);
					for (PhonebookDataClient client : wrapper.targets) {
						client.update(wrapper);
					}
				}
				
				@Override
				public void onError(String reason) {
					callback.onError(reason);
				}
			});		}

		@Override
		public boolean insertContacts(Phonebook data) {
			boolean result = defaultClient.insertContacts(data);
			if (!result) {
				return result;
			}
			if (clients.isEmpty()) {
				return true;
			}
			for (PhonebookDataClient client : clients.values()) {
				client.insertContacts(data);
			}
			return result;
		}

		@Override
		public boolean insertGroups(Phonebook data) {
			boolean result = defaultClient.insertGroups(data);
			if (!result) {
				return result;
			}
			if (clients.isEmpty()) {
				return true;
			}
			for (PhonebookDataClient client : clients.values()) {
				client.insertGroups(data);
			}
			return result;
		}

		@Override
		public boolean update() {
			boolean result = defaultClient.update();
			if (!result) {
				return result;
			}
			if (clients.isEmpty()) {
				return true;
			}
			for (PhonebookDataClient client : clients.values()) {
				client.update();
			}
			return result;
		}

		@Override
		public boolean noDiff() {
			boolean result = defaultClient.noDiff();
			if (!result) {
				return result;
			}
			if (clients.isEmpty()) {
				return true;
			}
			for (PhonebookDataClient client : clients.values()) {
				client.noDiff();
			}
			return result;
		}

		@Override
		public void delete(final Phonebook phonebook,
				final DataProviderCallback callback) {
			defaultClient.delete(new DataProviderCallback() {
				
				@Override
				public void onSuccess() {
					if (clients.isEmpty()) {
						callback.onSuccess();
						return;
					}
					final DataProviderCallbackWrapper wrapper = new DataProviderCallbackWrapper(
							callback);
					for (PhonebookDataClient client : wrapper.targets) {
						client.delete(phonebook, wrapper);
					}
				}
				
				@Override
				public void onError(String reason) {
					callback.onError(reason);
				}
			});		}

		@Override
		public boolean delete(Phonebook data) {
			boolean result = defaultClient.delete();
			if (!result) {
				return result;
			}
			if (clients.isEmpty()) {
				return true;
			}
			for (PhonebookDataClient client : clients.values()) {
				client.delete(data);
			}
			return result;
		}

		@Override
		public boolean deleteContacts(Phonebook data) {
			boolean result = defaultClient.deleteContacts(data);
			if (!result) {
				return result;
			}
			if (clients.isEmpty()) {
				return true;
			}
			for (PhonebookDataClient client : clients.values()) {
				client.deleteContacts(data);
			}
			return result;
		}

		@Override
		public boolean deleteGroups(Phonebook data) {
			boolean result = defaultClient.deleteGroups(data);
			if (!result) {
				return result;
			}
			if (clients.isEmpty()) {
				return true;
			}
			for (PhonebookDataClient client : clients.values()) {
				client.deleteGroups(data);
			}
			return result;
		}

		@Override
		public void onMyPresenceDiff(String presenceCode, String presenceMessage,
				String presenceSubStatus) {
		}

		@Override
		public void obtain(final DataProviderObtainingCallback<Phonebook> callback) {
			// Reads always come from the default client; the registered clients are never
			// consulted for data.
			defaultClient.obtain(callback);
		}

		@Override
		public Phonebook obtain() {
			return defaultClient.obtain();
		}

		@Override
		public PhonebookDataClient getDefaultDataClient() {
			return defaultClient;
		}

		@Override
		public Phonebook get() {
			return defaultClient.get();
		}

		@Override
		public Phonebook getData() {
			return defaultClient.get();
		}

		@Override
		public void onDataUpdate(
				Collection<? extends PersistableModel> persisted) {
			// Persisted changes go to the default client first and then to every registered
			// client. Unlike writes, there is no success check between the two steps.
			defaultClient.onItemsUpdated(persisted);
			for (PhonebookDataClient client : clients.values()) {
				client.onItemsUpdated(persisted);
			}
		}
		
		// Collects one reply per registered client and answers the wrapped callback once the reply
		// count equals the number of clients dispatched to. Example: with 3 clients, 2 successes and 1 error, the third
		// reply triggers onError; individual reasons are dropped.
		final class DataProviderCallbackWrapper implements DataProviderCallback {
			
			/**
			 * The counters are atomic because clients may reply on different threads. Because
			 * incrementAndGet gives each reply a distinct count, exactly one reply reaches
			 * targets.size(), so the wrapped callback is answered once.
			 */
			final AtomicInteger clientsFailed = new AtomicInteger();
			final AtomicInteger clientsReplied = new AtomicInteger();
			/**
			 * Copied when the wrapper is built. Its size is the number of replies awaited, and the
			 * dispatch loops iterate this same copy, so the dispatched count and the expected
			 * count match.
			 */
			final Collection<PhonebookDataClient> targets = new ArrayList<PhonebookDataClient>(clients.values());
			DataProviderCallback callback;
			
			DataProviderCallbackWrapper(DataProviderCallback callback) {
				this.callback = callback;
			}

			@Override
			public void onSuccess() {
				int replied = clientsReplied.incrementAndGet();
				if (replied == targets.size()) {
					if (clientsFailed.get() == 0) {
						callback.onSuccess();
					} else {
						callback.onError("Not all clients succeed.");
					}
				}
			}

			@Override
			public void onError(String reason) {
				// The failure is counted before the reply, so whichever reply completes the count
				// already sees this failure.
				clientsFailed.incrementAndGet();
				int replied = clientsReplied.incrementAndGet();
				if (replied == targets.size()) {
					callback.onError("Not all clients succeed.");
				}
			}
		}
	};
}
