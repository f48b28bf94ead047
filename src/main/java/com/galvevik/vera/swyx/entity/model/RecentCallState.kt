package com.galvevik.vera.swyx.entity.model

/**
 * Each constant carries an integer code. The default of -1 for RecentCall.mState matches
 * UNDEFINED, not UNKNOWN.
 */
enum class RecentCallState(val value: Int) {

    /**
     * Non existing call state
     */
    UNDEFINED(-1),

    /**
     * Accepted
     */
    ACCEPTED(0),

    /**
     * Not accepted
     */
    NOT_ACCEPTED(1),

    /**
     * Forwarded
     */
    FORWARDED(2),

    /**
     * Busy
     */
    BUSY(3),

    /**
     * Failed
     */
    FAILED(4),

    /**
     * Forwarding to voice mail
     */
    FORWARDED_TO_VOICEMAIL(5),

    /**
     * State could not be determined
     */
    UNKNOWN(6);

}
