/*
 * Sets the status bar to a given color, picking dark icons only when the theme is light.
 */
package com.ixlalio.umc.swyx.activity

import androidx.compose.ui.graphics.Color
import com.google.accompanist.systemuicontroller.SystemUiController

suspend fun applyStatusBarColor(systemUiController: SystemUiController, statusBarColor: Color, isDarkTheme: Boolean){
    systemUiController.setStatusBarColor(
        color = statusBarColor,
        darkIcons = !isDarkTheme
    )
}
