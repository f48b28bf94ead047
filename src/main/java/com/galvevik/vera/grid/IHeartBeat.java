/*
 * Start and stop contract that HeartBeat implements; start takes the check to repeat.
 */
package com.galvevik.vera.grid;

interface IHeartBeat {
    void startHeartBeat(HeartbeatOperation operationToExecute);

    void stopHeartBeat();
}
