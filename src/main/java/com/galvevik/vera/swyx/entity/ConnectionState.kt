/*
 * Lists connection states, each tied to an integer code from 0 to 2.
 */
package com.galvevik.vera.swyx.entity

enum class ConnectionState(val state: Int) {
    NOT_CONNECTED(0),
    CONNECTING(1),
    CONNECTED(2),
}
