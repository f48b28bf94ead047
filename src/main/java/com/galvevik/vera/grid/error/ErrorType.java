/*
 * Kinds of GridError: server, client, channel or socket error.
 */
package com.galvevik.vera.grid.error;

public enum ErrorType {

    SERVER_ERROR,
    CLIENT_ERROR,
    CHANNEL_ERROR,
    SOCKET_ERROR
}
