package com.galvevik.vera.swyx.connectivity

import com.galvevik.vera.swyx.connector.CloudConnector

/**
 * Provides public access to the class implementing the connectivity module interface. An instance
 * of that entity must be provided by the module user.
 *
 */
enum class ConnectivityController {
    INSTANCE;

    /**
     * Must be assigned before first read; reading it unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cloudConnector: CloudConnector
}
