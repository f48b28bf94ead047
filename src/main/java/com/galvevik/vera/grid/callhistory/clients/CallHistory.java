/*
 * Base for call-history containers. Subclasses store the calls, and this class relays each single
 * add or remove to the entity callbacks in its set, then runs the subclass's after-hook. The
 * position-taking relays are final, so subclasses can override only the position-free ones.
 */
package com.galvevik.vera.grid.callhistory.clients;

import com.galvevik.vera.grid.callhistory.CallLog;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class CallHistory implements CallLogEntityCallback {
	private Collection<CallLogEntityCallback> entityCallbacks = new CopyOnWriteArraySet<>();

	/**
	 * Replaces the set rather than merging: callbacks subscribed earlier stop being notified.
	 * Later subscribe and unsubscribe calls change the client's own set, which both objects then
	 * share.
	 */
	public void attachEntityCallbacks(CallLogDataClient client) {
		entityCallbacks = client.getCallLogEntityCallbacks();
	}
	public void subscribe(CallLogEntityCallback callback) {
		entityCallbacks.add(callback);
	}

	public void unsubscribe(CallLogEntityCallback callback) {
		entityCallbacks.remove(callback);
	}

	@Override
	public final void onCallAdd(CallLog callLog, int position) {
		for (CallLogEntityCallback callback : entityCallbacks) {
			callback.onCallAdd(callLog, position);
		}
		// The hook runs after every callback has returned, so a callback that throws skips it.
		afterCallAdd(callLog);
	}

	@Override
	public void onCallAdd(CallLog callLog) {
		for (CallLogEntityCallback callback : entityCallbacks) {
			callback.onCallAdd(callLog);
		}
		afterCallAdd(callLog);
	}

	@Override
	public final void onCallRemove(CallLog callLog, int position) {
		for (CallLogEntityCallback callback : entityCallbacks) {
			callback.onCallRemove(callLog, position);
		}
		afterCallRemove(callLog);
	}

	@Override
	public void onCallRemove(CallLog callLog) {
		for (CallLogEntityCallback callback : entityCallbacks) {
			callback.onCallRemove(callLog);
		}
		afterCallRemove(callLog);
	}

	public abstract Collection<CallLog> getCalls();

	public abstract void addCalls(Collection<CallLog> callsList) throws IllegalArgumentException, IllegalStateException;

	public abstract void addCall(CallLog callLog) throws IllegalArgumentException, IllegalStateException;

	public abstract void removeCalls(Collection<CallLog> callsList) throws IllegalArgumentException, IllegalStateException;

	public abstract void removeCall(CallLog callLog) throws IllegalArgumentException, IllegalStateException;

	public abstract void afterCallsAdd(Collection<CallLog> callsList);

	public abstract void afterCallAdd(CallLog call);

	public abstract void afterCallRemove(CallLog call);
}
