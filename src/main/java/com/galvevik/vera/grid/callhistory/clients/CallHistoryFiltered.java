/*
 * Call history kept in sorted order and searchable by a text filter on contact name or phone
 * number. Each mutation is wrapped in a Runnable and handed to the executor, so the list changes
 * when the executor runs it. Readers get the live copy-on-write list, so iterating it never fails
 * while a task modifies it. The first batch add passes the list to the CallLogHelper from
 * getInstance, which validate uses to resolve names and numbers.
 */
package com.galvevik.vera.grid.callhistory.clients;

import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.grid.callhistory.CallLog;
import com.galvevik.vera.grid.callhistory.CallLogHelper;
import com.galvevik.vera.grid.concurrency.TaskExecutor;
import com.galvevik.vera.grid.search.Searchable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class CallHistoryFiltered extends CallHistory implements Searchable<CallLog> {
	private final String tag = CallHistoryFiltered.class.getSimpleName();

	private final CopyOnWriteArrayList<CallLog> callLogs = new CopyOnWriteArrayList<>();
	private final AtomicBoolean helperInitialized = new AtomicBoolean();
	private final AtomicBoolean helperInitializing = new AtomicBoolean();
	private final Executor executor = TaskExecutor.getNewInstance(1);
	private CallLogHelper callLogHelper = CallLogHelper.getInstance();

	@Override
	public Collection<CallLog> getCalls() {
		return callLogs;
	}

	@Override
	public synchronized void addCalls(final Collection<CallLog> callsList) throws IllegalArgumentException, IllegalStateException {
		Log.v(tag, "Add calls: " + callsList.size());

		// A one-element batch goes through addCall, so it is inserted in sorted position and
		// raises onCallAdd. Larger batches append and re-sort, and raise only afterCallsAdd.
		if (callsList.size() == 1) {
			addCall((CallLog) callsList.toArray()[0]);
		} else {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					callLogs.addAll(callsList);
					// Sorted in place; the list swaps in the sorted array at once, so a reader never
					// sees it emptied.
					Collections.sort(callLogs);
					initializeHelper();
					afterCallsAdd(callsList);
				}
			};

			executor.execute(task);
		}
	}

	@Override
	public synchronized void addCall(final CallLog callLog) throws IllegalArgumentException, IllegalStateException {
		Log.v(tag, "Add call: " + callLog);

		Runnable task = new Runnable() {
			@Override
			public void run() {
				// binarySearch returns the match index or -(insertion point)-1. For [a, c] adding
				// b it returns -2, so b goes in at -(-2)-1 = 1. This keeps the order only if the
				// list is sorted when the task runs.
				int index = Collections.binarySearch(callLogs, callLog);
				callLogs.add(index < 0 ? -index - 1 : index, callLog);
				//callback CallLogHelper to add DataCallHistory to callHistory-data collection.
				CallLogHelper callLogHelper = CallLogHelper.getInstance();
				callLogHelper.addDataCallHistoryContact(callLog);

				// Uses the position-free notification even though the index is known here.
				onCallAdd(callLog);
			}
		};

		executor.execute(task);
	}

	@Override
	public synchronized void removeCalls(final Collection<CallLog> callLogs) throws IllegalArgumentException, IllegalStateException {
		// The parameter named callLogs shadows the field, so this loop walks the caller's
		// collection. Each removeCall queues its own further task.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				for (CallLog callLog : callLogs) {
					removeCall(callLog);
				}
			}
		};

		executor.execute(task);
	}

	@Override
	public synchronized void removeCall(final CallLog callLog) throws IllegalArgumentException, IllegalStateException {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// The index is taken before removal so listeners get the call's former position.
				// It is -1 when the call was absent.
				int index = callLogs.indexOf(callLog);
				callLogs.remove(callLog);
				onCallRemove(callLog, index);
			}
		};
		executor.execute(task);
	}

	@Override
	public synchronized Collection<CallLog> search(Object... args) throws IllegalStateException, IllegalArgumentException {

		// With no filter, returns a copy of every call, detached from later changes.
		if (args == null || args.length <= 0) {
			return new LinkedList<>(callLogs);
		}

		if (args.length > 1) {
			throw new IllegalArgumentException("Only 1 argument acceptable");
		}

		if (!(args[0] instanceof String)) {
			throw new IllegalArgumentException("Only String type argument acceptable");
		}

		ArrayList<CallLog> filteredList = new ArrayList<>();
		for (CallLog call : callLogs) {
			if (validate(call, args)) {
				filteredList.add(call);
			}
		}

		Collections.sort(filteredList);
		return filteredList;
	}

	@Override
	public boolean validate(final CallLog candidate, final Object... params) {
		// Matching is a case-insensitive substring test on the resolved name or phone number, with
		// the filter trimmed: " Ann " matches the name "Joanna". With no helper, both stay empty
		// and nothing matches.
		String filter = ((String) params[0]).toLowerCase().trim();

		String name = "";
		String phoneNumber = "";

		if (callLogHelper != null) {
			name = callLogHelper.resolveUserName(candidate);
			phoneNumber = callLogHelper.resolvePhoneNumber(candidate);
		}

		if ((TextUtils.isEmpty(name) || !name.toLowerCase().contains(filter))
				&& (TextUtils.isEmpty(phoneNumber) || !phoneNumber.toLowerCase().contains(filter))) {

			return false;
		}
		return true;
	}

	private synchronized void initializeHelper() {
		Log.v(tag, "initializeHelper:");

		// Only the first call does any work. A RuntimeException from setData is logged and the
		// flags are still set, so a failed setData is not retried.
		if (!helperInitialized.get()) {
			if (helperInitializing.get()) {
				return;
			}

			helperInitializing.set(true);
			try {
				Log.d(tag, "Helper initialization started");
				callLogHelper.setData(callLogs);
			} catch (RuntimeException e) {
				Log.e(tag, e.getMessage(), e);
			}
			helperInitialized.set(true);
			helperInitializing.set(false);
			Log.d(tag, "Helper initialization done");
		} else {
			Log.v(tag, "Helper is ready");
		}
	}

	@Override
	public void afterCallsAdd(Collection<CallLog> callsList) {
		Log.v(tag, "afterCallsAdd(): " + callsList.size());
	}

	@Override
	public void afterCallAdd(CallLog call) {
		Log.v(tag, "afterCallAdd(): " + call);
	}

	@Override
	public void afterCallRemove(CallLog call) {
		Log.v(tag, "afterCallRemove(): " + call);
	}
}
