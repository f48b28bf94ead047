/*
 * Declares how callers subscribe call-log listeners, register or unregister data clients, and
 * reset a counter.
 */
package com.galvevik.vera.grid.callhistory;

import com.galvevik.vera.grid.callhistory.clients.CallLogDataClient;

public interface ICallLogManager {
	void subscribe(CallLogListener callLogListener);

	void unsubscribe(CallLogListener callLogListener);

	void registerClient(CallLogDataClient dataClient);

	void unregisterClient(CallLogDataClient dataClient);

	void resetCounter();
}
