/*
 * Callback carrying a success flag and any number of typed data values, with one hook for
 * initialization and one for shutdown.
 */
package com.galvevik.vera.grid.lifecycle;

public interface LifecycleCallback<T> {

	public void onInitialized(boolean status, @SuppressWarnings("unchecked") T... data);
	
	public void onShutdown(boolean status, @SuppressWarnings("unchecked") T... data);
}
