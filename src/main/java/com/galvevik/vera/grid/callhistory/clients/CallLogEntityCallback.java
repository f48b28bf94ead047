/*
 * Listener contract for a call log being added to or removed from a history, optionally with its
 * list position.
 */
package com.galvevik.vera.grid.callhistory.clients;

import com.galvevik.vera.grid.callhistory.CallLog;

public interface CallLogEntityCallback {
    void onCallAdd(CallLog callLog);

    void onCallAdd(CallLog callLog, int position);

    void onCallRemove(CallLog callLog);

    void onCallRemove(CallLog callLog, int position);
}
