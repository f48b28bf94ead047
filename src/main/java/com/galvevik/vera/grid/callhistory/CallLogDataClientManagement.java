/*
 * Package-private contract for a registry of CallLogDataClient objects. Clients are registered and
 * unregistered, with IllegalArgumentException declared for rejection. CallHistory is fetched with
 * no argument, for a client class, or for a client class through a callback.
 */
package com.galvevik.vera.grid.callhistory;

import com.galvevik.vera.grid.callhistory.clients.CallHistory;
import com.galvevik.vera.grid.callhistory.clients.CallLogDataClient;
import com.galvevik.vera.grid.data.DataProviderObtainingCallback;

interface CallLogDataClientManagement {
  CallHistory getData();
  CallHistory getData(Class clientType);
  void getData(Class clientType, DataProviderObtainingCallback<CallHistory> callback);
  CallLogDataClient getDefaultDataClient();
  void register(CallLogDataClient client) throws IllegalArgumentException;
  void unregister(CallLogDataClient client) throws IllegalArgumentException;
}
