/*
 * Publishes reach overrides and a caller ID to the view model's observable state, and logs the ID.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import android.util.Log

import com.galvevik.vera.grid.reach.ReachOverridesModel

internal fun MyProfileViewModel.postCallerId(overrides: ReachOverridesModel, callerId: String) {
    _reachOverrides.value = overrides
    Log.i("ColigoProfileFragment", callerId)
    _callerID.postValue(callerId)
}
