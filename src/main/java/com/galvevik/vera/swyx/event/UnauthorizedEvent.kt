/*
 * Event value holding a single message, defaulting to a fixed text when omitted.
 */
package com.galvevik.vera.swyx.event

data class UnauthorizedEvent(val message: String = "UnauthorizedAccess")
