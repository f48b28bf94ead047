/*
 * Lists call directions with integer codes: UNKNOWN is 0, INCOMING 1, OUTGOING 2.
 */
package com.galvevik.vera.swyx.entity

enum class SwyxCallDirection(val value: Int) {
    UNKNOWN(0),
    INCOMING(1),
    OUTGOING(2)
}
