/*
 * Single check run by the heartbeat timer; returning false stops the timer.
 */
package com.galvevik.vera.grid;

interface HeartbeatOperation {
    boolean execute();
}
