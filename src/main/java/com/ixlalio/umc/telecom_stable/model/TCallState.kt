package com.ixlalio.umc.telecom_stable.model

/**
 * State of a call as the Telecom framework knows it.
 */
enum class TCallState {
    /** Incoming, not answered yet. */
    RINGING,

    /** Outgoing, not answered yet. */
    DIALING,
    ACTIVE,

    /** On hold. */
    INACTIVE,
    DISCONNECTED
}
