/*
 * Yields true only if isChanged holds and SwyxLoginManager has a non-null restConnector.
 */
package com.ixlalio.umc.swyx.viewmodel

import com.galvevik.vera.swyx.login.SwyxLoginManager

fun SwyxProfileViewModel.isRestConnectorReady(isChanged: Boolean): Boolean {
    return isChanged && SwyxLoginManager.restConnector != null
}
