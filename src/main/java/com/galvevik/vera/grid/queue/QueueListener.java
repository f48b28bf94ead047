package com.galvevik.vera.grid.queue;

import java.util.List;

/**
 * Receive queue data from Queue Channel.
 */
public interface QueueListener extends GetQueuesCallback, QueueLoginCallback, QueueLogoutCallback {

    /**
     * Method will be invoked when there is an updated on agents
     *
     * @param diff the queue agent diff
     */
    public void onAgentsDiff(QueueAgentDiff diff);

    /**
     * Method will be invoked when there is an updated on callers
     *
     * @param diff the queue caller diff
     */
    public void onCallersDiff(QueueCallsDiff diff);

    /**
     * Method will be invoked when there is a queue caller response
     *
     * @param queueCallerList the queue caller list
     */
    public void onGetQueueCallers(List<QueueCaller> queueCallerList);
}
