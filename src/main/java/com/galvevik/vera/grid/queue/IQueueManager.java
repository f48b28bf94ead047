package com.galvevik.vera.grid.queue;

/**
 * Define queue interface.
 */
public interface IQueueManager {

    /**
     * Get all queues in an array.
     */
    public void getAllQueues();

    /**
     * Login to a queue.
     *
     * @param queue     Name field of the queue in response of queues/all method.
     * @param username  Desired name of the agent.
     * @param extension The extension to be set to making this agent reachable by a pstn number.
     * @param callback  Definer error listener.
     */
    public void login(String queue, String username, String extension, QueueLoginCallback callback);


    /**
     * Logout from a queue.
     *
     * @param queue     Name field of the queue in the response to the queues/all method.
     * @param username              the desired name of the agent to be logged out
     * @param extension             Optional: The extension registered to the queue or null.
     * @param callback  Definer error listener.
     */
    public void logout(String queue, String username, String extension, QueueLogoutCallback callback);
}
