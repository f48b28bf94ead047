/*
 * Template for a call-history storage client. Subclasses implement the Impl methods, and the
 * public insert, update, noDiff and delete methods call them, notify this client's listener sets
 * on success, then return the result or pass it to the caller's callback. Failures skip the
 * listeners and go straight to the caller. Each listener kind has its own copy-on-write set, so
 * subscribing during a notification doesn't change the loop in progress, and an equal listener
 * added twice is kept once. The entity-callback set is handed out for a CallHistory to share.
 */
package com.galvevik.vera.grid.callhistory.clients;

import com.galvevik.vera.grid.data.DataClientDeleteCallback;
import com.galvevik.vera.grid.data.DataClientInsertCallback;
import com.galvevik.vera.grid.data.DataClientItemsUpdateCallback;
import com.galvevik.vera.grid.data.DataClientUpdateCallback;
import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.database.PersistableModel;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class CallLogDataClient {
	private final CopyOnWriteArraySet<CallLogEntityCallback> entityCallbacks = new CopyOnWriteArraySet<>();
	private final CopyOnWriteArraySet<DataClientInsertCallback> insertCallbacks = new CopyOnWriteArraySet<>();
	private final CopyOnWriteArraySet<DataClientUpdateCallback> updateCallbacks = new CopyOnWriteArraySet<>();
	private final CopyOnWriteArraySet<DataClientDeleteCallback> deleteCallbacks = new CopyOnWriteArraySet<>();
	private final CopyOnWriteArraySet<DataClientItemsUpdateCallback> itemsUpdateCallbacks = new CopyOnWriteArraySet<>();

	/**
	 * Each Impl pair has a blocking form that returns success and a callback form. The public
	 * methods below call one of them and add listener notification.
	 */
	protected abstract boolean insertImpl(CallHistory callHistory);

	protected abstract void insertImpl(CallHistory callHistory, DataProviderCallback callback);

	protected abstract boolean deleteImpl(CallHistory callHistory);

	protected abstract void deleteImpl(CallHistory callHistory, DataProviderCallback callback);

	protected abstract boolean noDiffImpl();

	protected abstract boolean updateImpl();

	protected abstract void updateImpl(DataProviderCallback callback);

	/**
	 * Returns the live set, not a copy. CallHistory.attachEntityCallbacks adopts it, so the
	 * history's add and remove events reach this client's entity subscribers.
	 */
	public Collection<CallLogEntityCallback> getCallLogEntityCallbacks() {
		return entityCallbacks;
	}

	public void insert(CallHistory callHistory, final DataProviderCallback callback) {
		insertImpl(callHistory, new DataProviderCallback() {
			@Override
			public void onSuccess() {
				// Listeners hear of the insert before the caller's callback does.
				for (DataClientInsertCallback insertCallback : insertCallbacks) {
					insertCallback.onInsert();
				}
				callback.onSuccess();
			}

			@Override
			public void onError(String message) {
				callback.onError(message);
			}
		});
	}

	/**
	 * Synchronous variant: listeners fire only on true, and the result is returned either way.
	 */
	public boolean insert(CallHistory callHistory) {
		boolean insert = insertImpl(callHistory);
		if (insert) {
			for (DataClientInsertCallback insertCallback : insertCallbacks) {
				insertCallback.onInsert();
			}
		}

		return insert;
	}

	/**
	 * Same shape as insert: update listeners run on success, before the caller's callback.
	 */
	public void update(final DataProviderCallback callback) {
		updateImpl(new DataProviderCallback() {
			@Override
			public void onSuccess() {
				for (DataClientUpdateCallback updateCallback : updateCallbacks) {
					updateCallback.onUpdate();
				}
				callback.onSuccess();
			}

			@Override
			public void onError(String message) {
				callback.onError(message);
			}
		});
	}

	public boolean update() {
		boolean update = updateImpl();
		if (update) {
			for (DataClientUpdateCallback updateCallback : updateCallbacks) {
				updateCallback.onUpdate();
			}
		}
		return update;
	}

	/**
	 * A true result from noDiffImpl notifies the insert listeners; update listeners are not told.
	 */
	public boolean noDiff() {
		boolean diff = noDiffImpl();
		if (diff) {
			for (DataClientInsertCallback insertCallback : insertCallbacks) {
				insertCallback.onInsert();
			}
		}
		return diff;
	}

	public void delete(final DataProviderCallback callback) {
		// Passing null asks deleteImpl to act without a specific history; what that does is up to
		// the subclass.
		deleteImpl(null, new DataProviderCallback() {
			@Override
			public void onSuccess() {
				for (DataClientDeleteCallback deleteCallback : deleteCallbacks) {
					deleteCallback.onDelete();
				}
				callback.onSuccess();
			}

			@Override
			public void onError(String message) {
				callback.onError(message);
			}
		});
	}

	public boolean delete() {
		boolean delete = deleteImpl(null);
		if (delete) {
			for (DataClientDeleteCallback deleteCallback : deleteCallbacks) {
				deleteCallback.onDelete();
			}
		}

		return delete;
	}

	public void delete(CallHistory callHistory, final DataProviderCallback callback) {
		deleteImpl(callHistory, new DataProviderCallback() {
			@Override
			public void onSuccess() {
				for (DataClientDeleteCallback deleteCallback : deleteCallbacks) {
					deleteCallback.onDelete();
				}
				callback.onSuccess();
			}

			@Override
			public void onError(String message) {
				callback.onError(message);
			}
		});
	}

	/**
	 * Synchronous delete for a given history; listeners run only when deleteImpl returns true.
	 */
	public boolean delete(CallHistory callHistory) {
		boolean delete = deleteImpl(callHistory);
		if (delete) {
			for (DataClientDeleteCallback deleteCallback : deleteCallbacks) {
				deleteCallback.onDelete();
			}
		}

		return delete;
	}

	public abstract void obtain(DataProviderObtainingCallback<CallHistory> callback);

	public abstract CallHistory obtain();

	public abstract CallHistory get();

	public void onItemsUpdated(Collection<? extends PersistableModel> models) {
		for (DataClientItemsUpdateCallback client : itemsUpdateCallbacks) {
			client.onUpdate(models);
		}
	}

	public void subscribe(DataClientInsertCallback callback) {
		insertCallbacks.add(callback);
	}

	public void subscribe(DataClientUpdateCallback callback) {
		updateCallbacks.add(callback);
	}

	public void subscribe(DataClientDeleteCallback callback) {
		deleteCallbacks.add(callback);
	}

	public void subscribe(DataClientItemsUpdateCallback callback) {
		itemsUpdateCallbacks.add(callback);
	}

	/**
	 * Adds to the set that getCallLogEntityCallbacks exposes, so a CallHistory attached to this
	 * client sees the new subscriber too.
	 */
	public void subscribe(CallLogEntityCallback callback) {
		entityCallbacks.add(callback);
	}

	public void unsubscribe(DataClientInsertCallback callback) {
		insertCallbacks.remove(callback);
	}

	public void unsubscribe(DataClientUpdateCallback callback) {
		updateCallbacks.remove(callback);
	}

	public void unsubscribe(DataClientDeleteCallback callback) {
		deleteCallbacks.remove(callback);
	}

	public void unsubscribe(DataClientItemsUpdateCallback callback) {
		itemsUpdateCallbacks.remove(callback);
	}

	public void unsubscribe(CallLogEntityCallback callback) {
		entityCallbacks.remove(callback);
	}
}
