package com.galvevik.vera.grid.queue;

import com.galvevik.vera.grid.error.GridError;

/**
 * Define login callback. You must take action on queue receiver
 * onError method to get exception.
 */
public interface QueueLoginCallback {

    /**
     * Login success.
     */
    public void onQueueLoginSuccess();


    /**
     * Login error.
     *
     * @param gridError Error object.
     */
    public void onQueueLoginError(GridError gridError);
}
