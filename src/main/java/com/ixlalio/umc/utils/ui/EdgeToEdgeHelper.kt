package com.ixlalio.umc.utils.ui

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge

/**
 * Lets an activity draw behind the system bars; its screens pad their content below the status
 * bar themselves (see rememberStatusBarTopPadding).
 */
object EdgeToEdgeHelper {
    fun apply(activity: ComponentActivity) {
        activity.enableEdgeToEdge()
    }
}
