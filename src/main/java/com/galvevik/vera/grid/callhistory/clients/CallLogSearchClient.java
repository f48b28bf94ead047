package com.galvevik.vera.grid.callhistory.clients;

import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;

/**
 * A client holding a filtered call history, used for searching calls.
 */
public class CallLogSearchClient extends CallLogDataClient {

    /**
     * {@link CallHistoryFiltered} that this client is associated with.
     */
    private CallHistoryFiltered callHistoryFiltered;

    /**
     * Creates an empty filtered history on demand, so this never returns null, unlike obtain().
     */
    @Override
    public CallHistory get() {
        if (callHistoryFiltered == null) {
            callHistoryFiltered = new CallHistoryFiltered();
        }
        return callHistoryFiltered;
    }

    @Override
    public void obtain(final DataProviderObtainingCallback<CallHistory> callback) {
        // Unlike the default client, the callback must not be null here.
        if (callHistoryFiltered != null) {
                    callback.onSuccess(callHistoryFiltered);
        }
        else {
            callback.onError("No callHistory room initialized.");
        }
    }

    @Override
    public CallHistory obtain() {
        return callHistoryFiltered;
    }

    /**
     * Insertion of information to the {@link CallLogSearchClient} client will result in the same
     * {@link CallHistoryFiltered} attached to it, to get all the data in our {@link CallHistoryFiltered}'s
     * participants we need to attach entity callbacks to it.
     */
    @Override
    protected void insertImpl(CallHistory data, DataProviderCallback callback) {
        if (callHistoryFiltered == null) {
            callHistoryFiltered = new CallHistoryFiltered();
        }
        // Attached before adding so the callbacks are in place when the calls go in.
        callHistoryFiltered.attachEntityCallbacks(this);
        callHistoryFiltered.addCalls(data.getCalls());

        callback.onSuccess();
    }

    @Override
    protected boolean insertImpl(CallHistory data) {
        if (callHistoryFiltered == null) {
            callHistoryFiltered = new CallHistoryFiltered();
        }
        callHistoryFiltered.attachEntityCallbacks(this);
        callHistoryFiltered.addCalls(data.getCalls());

        return true;
    }

    @Override
    protected void updateImpl(final DataProviderCallback callback) {
        // Nothing is stored by this client, so the update succeeds at once and the provider's
        // fan-out can report.
        callback.onSuccess();
    }

    /**
     * Update is not supported by this client.
     *
     * @return Always false.
     */
    @Override
    protected boolean updateImpl() {
        return false;
    }

    @Override
    protected boolean noDiffImpl() {
        return false;
    }

    /**
     * Removes the given calls from the {@link CallHistoryFiltered} of this client only; the data
     * is not deleted from the {@link com.galvevik.vera.grid.database.DataManager}.
     */
    @Override
    protected void deleteImpl(final CallHistory data, final DataProviderCallback callback) {
        if (callHistoryFiltered != null && data != null) {
            callHistoryFiltered.removeCalls(data.getCalls());
        }
        // Reports success even when nothing was removed, for null data or no filtered history.
        callback.onSuccess();
    }

    @Override
    protected boolean deleteImpl(CallHistory data) {
        // The synchronous delete leaves the filtered history unchanged.
        return false;
    }
}
