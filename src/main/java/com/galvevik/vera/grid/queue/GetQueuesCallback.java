package com.galvevik.vera.grid.queue;

import com.galvevik.vera.grid.error.GridError;

import java.util.List;

/**
 * Define callback listener for get queues.
 */
public interface GetQueuesCallback {

    /**
     * Get success.
     *
     * @param queueDetailsList Queue details array.
     */
    public void onGetQueuesAll(List<QueueDetails> queueDetailsList);

    /**
     * Get success.
     *
     * @param queueDetailsList Queue details array.
     */
    public void onGetQueuesAllDiff(List<QueueDetails> queueDetailsList);

    /**
     * Get Queue Agent success.
     *
     * @param queueAgentStatusList Queue agents array.
     */
    public void onGetQueueAgents(List<QueueAgentStatus> queueAgentStatusList);


    /**
     * Get Queue error.
     *
     * @param gridError Error object.
     */
    public void onGetQueuesError(GridError gridError);
}
