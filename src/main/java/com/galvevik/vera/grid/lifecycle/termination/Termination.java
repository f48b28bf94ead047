/*
 * Shutdown contract that reports its outcome through a LifecycleCallback instead of returning a
 * result.
 */
package com.galvevik.vera.grid.lifecycle.termination;

import com.galvevik.vera.grid.lifecycle.LifecycleCallback;

public interface Termination<T> {

	public void shutdown(LifecycleCallback<T> callback);
}
