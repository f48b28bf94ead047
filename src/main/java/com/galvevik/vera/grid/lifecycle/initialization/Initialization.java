/*
 * Start-up contract that reports its outcome through a LifecycleCallback rather than a return
 * value, with a separate query for the initialized state.
 */
package com.galvevik.vera.grid.lifecycle.initialization;

import com.galvevik.vera.grid.lifecycle.LifecycleCallback;

public interface Initialization<T> {

	public void initialize(LifecycleCallback<T> callback);

	public boolean isInitialized();
}
