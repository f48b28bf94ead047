/*
 * Detects meeting invitations in text by checking whether it contains any of a fixed set of
 * meeting host paths for several providers and their staging environments.
 */
package com.ixlalio.umc.helper

object MeetingsHelper {

    private const val COLIGO_MEETINGS_URL = "meetings.provider-one.example/meeting/"
    private const val COLIGO_STAGING__MEETINGS_URL = "meetings-staging.provider-one.example/meeting/"
    private const val IXLALIO_STAGING_MEETINGS_URL = "meetings-staging.provider-two.example/meeting/"
    private const val IXLALIO_MEETINGS_URL = "meetings.provider-two.example/meeting/"
    private const val SWYX_MEETINGS_URL = "meeting.provider-three.example/meeting/"
    private const val SWYX_STAGING_MEETINGS_URL = "staging-meeting.provider-three.example/meeting/"
    private const val SUMMA_MEETINGS_URL = "meetings.provider-four.example/meeting/"
    private const val UAT_GRID_MEETINGS_URL = "uat-grid.meetings.provider-four.example/meeting/"
    private const val MASVOZ_MEETINGS_URL = "meetings.provider-five.example/meeting/"
    private const val IPNORDIC_MEETINGS_URL = "meetings.provider-six.example/meeting/"
    private const val GALVEVIK_MEETINGS_URL = "meetings.provider-seven.example/meeting/"


    /**
     * Order does not affect the result, since any() only needs one hit; a host is recognized as
     * soon as it is listed here.
     */
    private val meetingsURLs: List<String> = listOf(
        COLIGO_MEETINGS_URL,
        COLIGO_STAGING__MEETINGS_URL,
        IXLALIO_MEETINGS_URL,
        IXLALIO_STAGING_MEETINGS_URL,
        SWYX_MEETINGS_URL,
        SWYX_STAGING_MEETINGS_URL,
        SUMMA_MEETINGS_URL,
        MASVOZ_MEETINGS_URL,
        IPNORDIC_MEETINGS_URL,
        GALVEVIK_MEETINGS_URL,
        UAT_GRID_MEETINGS_URL

    )

    fun isMeetingInvite(text: String?) : Boolean{
        text?.let {
            return meetingsURLs.any { text.contains(it) }
        }
        return false


    }
}
