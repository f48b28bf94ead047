/*
 * Holds one call-quality report: a quality code from the companion constants, an RTCP flag, and a
 * direction bit mask decoded for toString.
 */
package com.ixlalio.umc.calls

class CallStatistics (
    val quality: Int = CallStatistics.CALL_QUALITY_UNKNOWN,
    val isRtctpReport: Boolean = false,
    val directionMask: Int = 0
) {
    companion object {
        const val CALL_QUALITY_UNKNOWN = 0
        const val CALL_QUALITY_BAD = 1
        const val CALL_QUALITY_MEDIUM = 2
        const val CALL_QUALITY_GOOD = 3
        const val CALL_QUALITY_RECONNECTING = 126
        const val CALL_QUALITY_NO_AUDIO = 128
    }

    val tag = CallStatistics::class.simpleName

    /**
     * Bit 0x02 marks upload and 0x04 marks download, and other bits are ignored; a mask of 6 sets
     * both, a mask of 2 only upload.
     */
    private val isReportOnUpload : Boolean
        get() = directionMask and 0x02 == 0x02

    private val isReportOnDownload : Boolean
        get() = directionMask and 0x04 == 0x04

    override fun toString(): String {
        return super.toString() +
                "  quality[$quality]" +
                " isRtcpReport ? ${isRtctpReport}" +
                " isReportOnUpload ? ${isReportOnUpload}" +
                " isReportOnDownload ? ${isReportOnDownload}"
    }
}
