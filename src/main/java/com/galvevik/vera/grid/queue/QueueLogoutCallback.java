package com.galvevik.vera.grid.queue;

import com.galvevik.vera.grid.error.GridError;

/**
 * Define logout callback. You must take action on
 * QueueReceiver's onError method to get exception.
 */
public interface QueueLogoutCallback {
    /**
     * Logout success.
     */
    public void onQueueLogoutSuccess();

    /**
     * Logout error.
     *
     * @param gridError Error object.
     */
    public void onQueueLogoutError(GridError gridError);
}
