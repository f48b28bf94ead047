/*
 * Returns true only when a change is flagged and a REST connector exists.
 */
package com.ixlalio.umc.swyx.viewmodel

import com.galvevik.vera.swyx.login.SwyxLoginManager

fun SwyxProfileViewModel.isAvatarUploadReady(hasChanged: Boolean): Boolean {
    return hasChanged && SwyxLoginManager.restConnector != null
}
