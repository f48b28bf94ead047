package com.ixlalio.umc.swyx.viewmodel

import com.galvevik.vera.swyx.login.SwyxLoginManager

/**
 * Allows the action only when the flag holds and a REST connector exists.
 */
internal val removeAvatarPredicate: suspend (Boolean) -> Boolean = {
	it && SwyxLoginManager.restConnector != null
}
