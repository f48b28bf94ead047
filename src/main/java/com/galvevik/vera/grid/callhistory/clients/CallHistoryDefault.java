/*
 * Plain in-memory history that keeps calls in insertion order and ignores duplicates by equals.
 * Each contains check scans the list, so adding a batch of m calls to n stored costs about n·m
 * comparisons.
 */
package com.galvevik.vera.grid.callhistory.clients;

import com.galvevik.vera.grid.callhistory.CallLog;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallHistoryDefault extends CallHistory {
	private CopyOnWriteArrayList<CallLog> callLogs = new CopyOnWriteArrayList<>();

	@Override
	public Collection<CallLog> getCalls() {
		return callLogs;
	}

	@Override
	public void addCalls(Collection<CallLog> callsList) throws IllegalArgumentException, IllegalStateException {
		// The batch add skips calls already present but fires no per-call onCallAdd. afterCallsAdd
		// receives the whole input, skipped duplicates included.
		for (CallLog callLog : callsList) {
			if (!callLogs.contains(callLog)) {
				callLogs.add(callLog);
			}
		}
		afterCallsAdd(callsList);
	}

	@Override
	public void addCall(CallLog callLog) throws IllegalArgumentException, IllegalStateException {
		// Callbacks fire only when the call is new.
		if (!callLogs.contains(callLog)) {
			callLogs.add(callLog);
			onCallAdd(callLog);
		}
	}

	@Override
	public void removeCalls(Collection<CallLog> callsList) throws IllegalArgumentException, IllegalStateException {
		for (CallLog callLog : callsList) {
			removeCall(callLog);
		}
	}

	@Override
	public void removeCall(CallLog callLog) throws IllegalArgumentException, IllegalStateException {
		// Removal notifies even when the call was not present.
		callLogs.remove(callLog);
		onCallRemove(callLog);
	}

	@Override
	public void afterCallsAdd(Collection<CallLog> callsList) {

	}

	@Override
	public void afterCallAdd(CallLog call) {

	}

	@Override
	public void afterCallRemove(CallLog call) {

	}
}
