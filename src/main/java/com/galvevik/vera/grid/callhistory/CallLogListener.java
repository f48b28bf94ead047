/*
 * Callbacks for a loaded call-log list, single-entry additions, removals, updates and errors.
 */
package com.galvevik.vera.grid.callhistory;

public interface CallLogListener {
    void onCallLogList();

    void onCallLogAdded(CallLog data);

    void onCallLogRemoved(CallLog data);

    void onCallLogUpdated(CallLog data);

    void onError();
}
