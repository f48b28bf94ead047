/*
 * Lists two SIP proxy options, NONE and REMOTE_CONNECTOR, with no integer codes.
 */
package com.galvevik.vera.swyx.entity

enum class SipProxy {
    NONE,
    REMOTE_CONNECTOR
}
