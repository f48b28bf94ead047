package com.galvevik.vera.grid.chatroom.client;

import com.galvevik.vera.grid.data.DataProviderObtainingCallback;

/**
 * Registry of ChatRoomDataClient instances. Callers can fetch a data set by the class of the
 * client that inserted it, or use the default client. register and unregister declare
 * IllegalArgumentException for clients they reject.
 */
public interface ChatRoomDataClientManagement {
    /**
     * Registers a {@link com.galvevik.vera.grid.chatroom.client.ChatRoomDataClient}.
     *
     * @param chatRoomDataClient The client to register
     */
    public void register(ChatRoomDataClient chatRoomDataClient) throws IllegalArgumentException;

    /**
     * Unregisters a {@link com.galvevik.vera.grid.chatroom.client.ChatRoomDataClient}.
     *
     * @param chatRoomDataClient The client to unregister
     */
    public void unregister(ChatRoomDataClient chatRoomDataClient) throws IllegalArgumentException;

    /**
     * Obtains the default data set.
     *
     * @return The default set of data.
     */
    public ChatRoomList getData();

    /**
     * Obtains the data set inserted by the client of specified type.
     *
     * @param clientClass The class of type the client that inserted the data
     * @return The set of data.
     */
    public ChatRoomList getData(Class clientClass);

    /**
     * Obtains the data set inserted by the client of specified type and delivers it to
     * the given {@link com.galvevik.vera.grid.data.DataProviderObtainingCallback}.
     *
     * @param clientClass The class of type the client that inserted the data
     * @param callback    Receives the obtained data
     */
    public void getData(Class clientClass, DataProviderObtainingCallback<ChatRoomList> callback);

    /**
     * Accesses the default client.
     *
     * @return The default {@link com.galvevik.vera.grid.chatroom.client.ChatRoomDataClient}
     */
    public ChatRoomDataClient getDefaultDataClient();
}
