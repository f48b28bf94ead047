/*
 * Keeps one built-in default client as the source of call history and mirrors each change to any
 * registered extra clients. Each write (insert, update, delete, noDiff) goes to the default client
 * first and reaches registered clients only if that succeeds. Asynchronous writes then fan out and
 * gather every client reply in DataProviderCallbackWrapper before answering the caller once. Reads
 * come from the default client, except getData with a class, which reads that client and, in the
 * asynchronous form, first fills an empty client from the default client.
 */
package com.galvevik.vera.grid.callhistory;

import android.util.Log;

import com.galvevik.vera.grid.callhistory.clients.CallHistory;
import com.galvevik.vera.grid.callhistory.clients.CallLogDataClient;
import com.galvevik.vera.grid.callhistory.clients.CallLogDefaultClient;
import com.galvevik.vera.grid.data.DataProvider;
import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.database.PersistableModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An enum with one constant gives a single process-wide instance, and all state lives in the
 * INSTANCE body.
 */
public enum CallLogProvider implements CallLogDataClientManagement, DataProvider<CallHistory> {

	INSTANCE {
		private final String TAG = CallLogProvider.class.getSimpleName();

		// Registered clients are keyed by class, so there is at most one per class. A second
		// instance of the same class replaces the first, and unregister removes whatever is stored
		// under the passed object's class.
		private ConcurrentHashMap<Class, CallLogDataClient> clients = new ConcurrentHashMap<>();

		// Created with the enum and never replaced. register and unregister reject it, so it is
		// never put in clients.
		private CallLogDefaultClient defaultClient = new CallLogDefaultClient();


		@Override
		public void register(final CallLogDataClient client) throws IllegalArgumentException {
			if (client instanceof CallLogDefaultClient) {
				throw new IllegalArgumentException("Not allowed to register CallLog default data client.");
			}
			clients.put(client.getClass(), client);
			CallHistory callHistory = defaultClient.get();
			// when client registration is called we check default client for null
			// if it's not null we notify current client so new client initialized with all data in default client
			if (callHistory != null) {
				// Seeding is fire-and-forget: success is ignored, and a failure throws
				// IllegalStateException from inside the callback, on whatever thread the client
				// reports on.
				client.insert(callHistory, new DataProviderCallback() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onError(String message) {
						throw new IllegalStateException(message);
					}
				});
			}
		}

		@Override
		public void unregister(CallLogDataClient client) throws IllegalArgumentException {
			if (client instanceof CallLogDefaultClient) {
				throw new IllegalArgumentException("Not allowed to unregister CallLog default data client.");
			}
			clients.remove(client.getClass());
		}

		@Override
		public void insert(final CallHistory callHistory, boolean partialInsert, final DataProviderCallback callback) {
			defaultClient.insert(callHistory, new DataProviderCallback() {
				@Override
				public void onSuccess() {
					if (clients.isEmpty()) {
						callback.onSuccess();
						return;
					}

					// The wrapper snapshots clients at this point. Each insert reports into it,
					// and the caller's callback runs once, after all of them have answered.
					DataProviderCallbackWrapper callbackWrapper = new DataProviderCallbackWrapper(callback);
					for (CallLogDataClient client : callbackWrapper.targets) {
						client.insert(callHistory, callbackWrapper);
					}
				}

				@Override
				public void onError(String message) {
					callback.onError(message);
				}
			});
		}

		@Override
		public boolean insert(CallHistory data, boolean partialInsert) {
			Log.d(TAG, "insert() called with: " + "data = [" +
			                        "" + data.getCalls().size() + "], " +
			                        "partialInsert = [" + partialInsert + "]");
			// Synchronous form: registered clients are written only if the default client accepted
			// the data, and their own results are ignored, so the return value reflects the
			// default client alone.
			boolean inserted = defaultClient.insert(data);
			if (inserted) {
				if (clients.isEmpty()) {
					return true;
				}

				for (CallLogDataClient client : clients.values()) {
					client.insert(data);
				}
			}
			return inserted;
		}

		@Override
		public void update(final DataProviderCallback callback) {
			defaultClient.update(new DataProviderCallback() {
				@Override
				public void onSuccess() {
					if (clients.isEmpty()) {
						callback.onSuccess();
						return;
					}

					DataProviderCallbackWrapper callbackWrapper = new DataProviderCallbackWrapper(callback);
					for (CallLogDataClient client : callbackWrapper.targets) {
						client.update(callbackWrapper);
					}
				}

				@Override
				public void onError(String message) {
					callback.onError(message);
				}
			});
		}

		@Override
		public boolean update() {
			boolean updated = defaultClient.update();
			if (updated) {
				if (clients.isEmpty()) {
					return true;
				}

				for (CallLogDataClient client : clients.values()) {
					client.update();
				}
			}
			return updated;
		}

		@Override
		public boolean noDiff() {
			// Same pattern as update(): the default client decides the result, and registered
			// clients are called only when it returns true.
			boolean noDiff = defaultClient.noDiff();
			if (noDiff) {
				if (clients.isEmpty()) {
					return true;
				}

				for (CallLogDataClient client : clients.values()) {
					client.noDiff();
				}
			}
			return noDiff;
		}

		@Override
		public void delete(final CallHistory callHistory, final DataProviderCallback callback) {
			// The default client goes through the overload that passes a null history to
			// deleteImpl. Only registered clients receive the callHistory argument.
			defaultClient.delete(new DataProviderCallback() {
				@Override
				public void onSuccess() {
					if (clients.isEmpty()) {
						callback.onSuccess();
						return;
					}

					DataProviderCallbackWrapper callbackWrapper = new DataProviderCallbackWrapper(callback);
					for (CallLogDataClient client : callbackWrapper.targets) {
						client.delete(callHistory, callbackWrapper);
					}
				}

				@Override
				public void onError(String message) {
					callback.onError(message);
				}
			});
		}

		@Override
		public boolean delete(CallHistory data) {
			// Likewise, the default client's deleteImpl gets null here, while registered clients
			// get data.
			boolean deleted = defaultClient.delete();
			if (deleted) {
				if (clients.isEmpty()) {
					return true;
				}

				for (CallLogDataClient client : clients.values()) {
					client.delete(data);
				}
			}
			return deleted;
		}

		@Override
		public void obtain(final DataProviderObtainingCallback<CallHistory> callback) {
			// Reads never touch registered clients; both obtain forms and get come straight from
			// the default client.
			defaultClient.obtain(callback);
		}

		@Override
		public CallHistory obtain() {
			return defaultClient.obtain();
		}

		@Override
		public CallLogDataClient getDefaultDataClient() {
			return defaultClient;
		}

		@Override
		public CallHistory get() {
			return defaultClient.get();
		}

		@Override
		public CallHistory getData(Class clazz) {
			// The default client's class returns its data even though that client is never in
			// clients.
			if (clazz.equals(CallLogDefaultClient.class)) {
				return getData();
			}

			CallLogDataClient client = clients.get(clazz);
			if (client != null) {
				return client.get();
			}

			return null;
		}

		@Override
		public CallHistory getData() {
			return defaultClient.get();
		}

		@Override
		public void getData(final Class clazz, final DataProviderObtainingCallback<CallHistory> callback) {
			final CallLogDataClient client = clients.get(clazz);
			if (client != null) {
				final CallHistory callHistory = client.get();
				if (callHistory != null) {
					callback.onSuccess(callHistory);
					return;
				}

				// The client holds no data yet, so fetch from the default client and insert that
				// history into the client. It is handed to the caller only after that insert
				// succeeds, and an error at either step goes to callback.onError.
				defaultClient.obtain(new DataProviderObtainingCallback<CallHistory>() {
					@Override
					public void onSuccess(final CallHistory callHistory) {
						client.insert(callHistory, new DataProviderCallback() {
							@Override
							public void onSuccess() {
								callback.onSuccess(callHistory);
							}

							@Override
							public void onError(String message) {
								callback.onError(message);
							}
						});
					}

					@Override
					public void onError(String message) {
						callback.onError(message);
					}
				});
			} else {
				callback.onError("CallHistory client not registered: " + clazz);
			}
		}

		@Override
		public void onDataUpdate(Collection<? extends PersistableModel> data) {
			// Item updates go to the default client first, then to each registered client, with no
			// success check between them.
			defaultClient.onItemsUpdated(data);
			for (CallLogDataClient client : clients.values()) {
				client.onItemsUpdated(data);
			}
		}

		@Override public void onMyPresenceDiff(String presenceCode, String presenceMessage, String presenceSubStatus) {

		}

		// Counts client responses for one fan-out call and reports once, when successes plus
		// failures equal the number of clients dispatched to. With 3 clients, 2 successes and 1
		// failure give a single onError after the third response.
		final class DataProviderCallbackWrapper implements DataProviderCallback {
			DataProviderCallback callback;

			final AtomicInteger clientsSucceed = new AtomicInteger();
			final AtomicInteger clientsFailed = new AtomicInteger();
			/**
			 * Only the thread that flips this flag delivers the result, so a last success and a
			 * last failure arriving together still report once.
			 */
			final AtomicBoolean reported = new AtomicBoolean();
			/**
			 * Copied at construction so the expected reply count stays fixed if clients are
			 * registered or unregistered during the fan-out. Callers iterate this copy, not
			 * clients.
			 */
			final Collection<CallLogDataClient> targets = new ArrayList<CallLogDataClient>(clients.values());

			DataProviderCallbackWrapper(DataProviderCallback callback) {
				this.callback = callback;
			}

			@Override
			public void onSuccess() {
				int cleintsSucceeded = clientsSucceed.incrementAndGet();
				int clientsFailed = this.clientsFailed.get();
				// if all registered clients come back with success we call success callback
				if (cleintsSucceeded + clientsFailed == targets.size() && reported.compareAndSet(false, true)) {
					if (clientsFailed == 0) {
						callback.onSuccess();
					} else {
						callback.onError("Not all clients succeed.");
					}
				}
			}

			@Override
			public void onError(String message) {
				int clientsFailed = this.clientsFailed.incrementAndGet();
				int cleintsSucceeded = clientsSucceed.get();
				// once all registered clients have responded, report the failure
				if (cleintsSucceeded + clientsFailed == targets.size() && reported.compareAndSet(false, true)) {
					callback.onError("Not all clients succeed.");
				}
			}
		}
	};
}
