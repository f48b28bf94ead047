/*
 * Contract for registering and removing listeners that receive background and foreground status
 * notifications.
 */
package com.galvevik.vera.grid.lifecycle;

public interface ILifecycleStatusManager {
	public void subscribe(LifecycleStatusListener statusListener);

	public void unsubscribe(LifecycleStatusListener statusListener);
}
