/*
 * Contract for subscribing to, and unsubscribing from, a named push service.
 */
package com.galvevik.vera.grid.notification;

public interface INotificationManager {

	void subscribeToService(final String service);

	void unsubscribeFromService(final String service);
}
