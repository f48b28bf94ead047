/*
 * Listener with one hook for entering the background and one for entering the foreground.
 */
package com.galvevik.vera.grid.lifecycle;

public interface LifecycleStatusListener {
	public void inBackground();

	public void inForeground();
}
