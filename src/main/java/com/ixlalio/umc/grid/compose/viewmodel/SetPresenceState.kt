package com.ixlalio.umc.grid.compose.viewmodel

import android.content.Context

/**
 * Sets the presence state for the user
 * 
 * The presence activity, sub status and call activity are cleared,
 * only the presence code is kept
 */
internal fun setPresenceState(
    model: MyProfileViewModel,
    presenceCode: String,
    context: Context
) {
    // Set the presence code
    model.myPresenceCode.value = presenceCode
    
    // Clear the presence activity and sub status
    model.myPresenceActivity.value = ""
    // All fields are set before applyPresenceVisualState and refreshDisplayedStatus run, so both
    // see the new code with cleared activity.
    model.myPresenceSubStatus.value = ""
    
    // Clear all call activities
    model.myCallActivity.value = ""
    
    // Apply presence visual state changes
    model.applyPresenceVisualState(presenceCode)
    
    // Update the presence status display text
    model.refreshDisplayedStatus(context)
    
    // Emit presence change event
    model.setUserPresenceChange()
}
