package com.galvevik.vera.grid;

/**
 * Network availability query. Implementations decide how the device's network state is read.
 */
public interface IConnectivityInfo {

    /**
     * Check if connected
     *
     * @return true if connected and false otherwise
     */
    boolean isNetworkConnected();
}
