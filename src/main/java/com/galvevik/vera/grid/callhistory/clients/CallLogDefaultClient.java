/*
 * Keeps an in-memory call history in step with the call log in DataManager.FILESYSTEM, and offers
 * insert, update, delete and obtain both as blocking calls and as tasks on mExecutor that report
 * through callbacks. Both forms share the callHistory cache and change it only while holding this
 * object's monitor. getCallHistoryLazy fills the cache from the store whenever it is null or
 * empty. Inserts add to a cache that has calls, or reload it otherwise. Deletes set it to null, so
 * the next obtain or update reads the store again.
 */
package com.galvevik.vera.grid.callhistory.clients;

import com.galvevik.vera.grid.callhistory.CallLog;
import com.galvevik.vera.grid.concurrency.TaskExecutor;
import com.galvevik.vera.grid.data.DataProviderCallback;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;
import com.galvevik.vera.grid.database.DataManager;
import com.galvevik.vera.grid.database.GridEntityDTO;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The default client for retrieving the call history data.
 */
public class CallLogDefaultClient extends CallLogDataClient {


    /**
     * Null until the first lazy load and again after a delete. It is volatile because get() reads
     * it without the lock, so a reader sees the latest history assigned.
     */
    private volatile CallHistory callHistory;

    /**
     * Runs the callback-style insert, update, delete and obtain, so those calls return before the
     * store is touched.
     */
    private Executor mExecutor = TaskExecutor.getNewInstance(1);

    @Override
    protected void insertImpl(final CallHistory data, final DataProviderCallback callback){
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Collection<CallLog> entities = data.getCalls();
                // The insert counts as a success only if the store reports every entity inserted.
                // For example, 2 of 3 calls inserted gives the error callback and leaves the cache
                // untouched.
                if (DataManager.FILESYSTEM.insert(entities) == entities.size()) {
                    synchronized (CallLogDefaultClient.this) {
                        // An empty or missing cache is rebuilt from the store, which already holds
                        // the new rows. Appending them as well would list them twice.
                        if (callHistory == null || callHistory.getCalls().isEmpty()) {
                            // getCallHistoryLazy synchronizes on the same monitor, and Java
                            // monitors are reentrant, so this nested call does not block.
                            getCallHistoryLazy();
                        } else {
                            callHistory.addCalls(entities);
                        }
                    }

                    if (callback != null){
                        callback.onSuccess();
                    }
                }
                else {
                    if (callback != null){
                        callback.onError("Failed to insert data.");
                    }
                }
            }
        });
    }

    @Override
    protected boolean insertImpl(CallHistory data) {
        Collection<CallLog> entities = data.getCalls();
        // Same rule as the callback form: a partial insert returns false and leaves the cache
        // unchanged.
        if (DataManager.FILESYSTEM.insert(entities) == entities.size()) {
            synchronized (this) {
                if (callHistory == null || callHistory.getCalls().isEmpty()) {
                    getCallHistoryLazy();
                } else {
                    callHistory.addCalls(entities);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected void updateImpl(final DataProviderCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // Loads the history first if no earlier insert or obtain has set it.
                Collection<CallLog> entities = getCallHistoryLazy().getCalls();
                // Writes the whole cached list back to the store. Success needs the updated count
                // to match the list size.
                if (DataManager.FILESYSTEM.update(entities) == entities.size()){
                    if (callback != null){
                        callback.onSuccess();
                    }
                }
                else {
                    if (callback != null){
                        callback.onError("Failed to update data.");
                    }
                }
            }
        });
    }

    /**
     *
     * @return Returns if the update operation was successful.
     */
    @Override
    protected boolean updateImpl() {
        // Loads the history first if it is not cached, then writes every cached call back.
        Collection<CallLog> entities = getCallHistoryLazy().getCalls();
        return DataManager.FILESYSTEM.update(entities) == entities.size();
    }

    @Override
    protected boolean noDiffImpl() {
        // Returns true whatever the data.
        return true;
    }

    @Override
    protected void deleteImpl(final CallHistory data, final DataProviderCallback callback){
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {

                List entities = new LinkedList<>();

                // A null argument wipes the whole call log database rather than deleting selected
                // calls.
                if (data == null) {
                    DataManager.FILESYSTEM.nuke(CallLog.CALL_LOG_DB_NAME);
                    if (callback != null){
                        synchronized (CallLogDefaultClient.this) { callHistory = null; }
                        callback.onSuccess();
                    }
                }
                else {
                    entities.addAll(data.getCalls());
                    // Success needs the store's deleted count to equal the number of calls passed
                    // in.
                    if (DataManager.FILESYSTEM.delete(entities) == entities.size()){
                        if (callback != null){
                            synchronized (CallLogDefaultClient.this) { callHistory = null; }
                            callback.onSuccess();
                        }
                    }
                    else {
                        if (callback != null){
                            callback.onError("Couldn't delete data.");
                        }
                    }
                }
            }
        });

    }

    @Override
    protected boolean deleteImpl(CallHistory data) {
        List entities = new LinkedList<>();
        if (data == null) {
            DataManager.FILESYSTEM.nuke(CallLog.CALL_LOG_DB_NAME);
            // After a wipe the cache is dropped, so the next read reloads the now empty store.
            synchronized (this) { callHistory = null; }
            return true;
        }
        else {
            entities.addAll(data.getCalls());
            if (DataManager.FILESYSTEM.delete(entities) == entities.size()){
                // Dropping the whole cache, rather than removing the deleted calls from it, makes
                // the next read rebuild from what the store still holds.
                synchronized (this) { callHistory = null; }
                return true;
            }
        }
        return false;
    }

    @Override
    public void obtain(final DataProviderObtainingCallback<CallHistory> callback) {
        // Loading runs on mExecutor, so the callback receives the history on that thread, not on
        // the caller's.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallHistory callHistory = getCallHistoryLazy();
                if (callback != null) {
                    callback.onSuccess(callHistory);
                }
            }
        });
    }

    @Override
    public CallHistory obtain() {
        return getCallHistoryLazy();
    }

    @Override
    public CallHistory get() {
        // Never loads. It returns null before the first load or after a delete.
        return callHistory;
    }

    /**
     * Rebuilds from the store when the cache is null or empty, so an empty call log is queried
     * again on every call. The new CallHistoryDefault replaces the old object, so references
     * obtained earlier keep the previous instance.
     */
    private synchronized CallHistory getCallHistoryLazy() {
        if (callHistory == null || callHistory.getCalls().isEmpty()) {
            List<CallLog> callLogs = new LinkedList<>();
            Collection<GridEntityDTO> dtos = DataManager.FILESYSTEM.select(CallLog.CALL_LOG_DB_NAME);
            for (GridEntityDTO item: dtos) {
                CallLog callLog = new CallLog();
                callLog.populateWithData(item);
                callLogs.add(callLog);
            }

            callHistory = new CallHistoryDefault();
            callHistory.addCalls(callLogs);
            // Registers this client with the new history, which has no registration of its own
            // yet.
            callHistory.attachEntityCallbacks(this);
        }

        return callHistory;
    }
}
