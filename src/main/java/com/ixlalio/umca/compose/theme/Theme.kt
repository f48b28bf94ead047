/*
 * Defines a JSON color definition that Gson parses into IxlalioColors, shared color state, and a
 * Compose wrapper that applies typography and shapes through MaterialTheme.
 */
package com.ixlalio.umca.compose.theme

import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson

/**
 * Keys match IxlalioColors property names so Gson can fill them by reflection.
 */
const val jsonTheme =   """{
   "IxlalioPrimaryMain":"#ff008bc5",
   "IxlalioPrimary200":"#ffbde4f4",
   "IxlalioPrimary50":"#ffeff9fd"
}"""

var userColors: Colors = lightColors()

var themeChanged = mutableStateOf(false)

private val LightColorPalette = lightColors(
)

fun loadColorsFromJSON(){
    val ixlalioColors = Gson().fromJson(jsonTheme , IxlalioColors::class.java)
}


@Composable
fun VeraTheme(content: @Composable () -> Unit) {
    // No colors argument is passed, so MaterialTheme's default colors apply.
    MaterialTheme(
        typography = typography,
        shapes = shapes,
        content = content
    )
}
