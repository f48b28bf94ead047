/*
 * Unchecked exception type that carries no message or cause of its own.
 */
package com.galvevik.vera.swyx.exception

class DeviceLimitReachedException : RuntimeException()
