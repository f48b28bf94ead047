/*
 * Marks the voicemail for callId viewed via SwyxLoginManager.restConnector, which must be non-null
 * before calling.
 */
package com.ixlalio.umc.swyx.viewmodel

import com.galvevik.vera.swyx.entity.model.AccessToken
import com.galvevik.vera.swyx.login.SwyxLoginManager

internal suspend fun setVoiceMailSeen(token: AccessToken, callId: Int) {
    SwyxLoginManager.restConnector!!.setVoiceMessageViewed(token, callId, true)
}
