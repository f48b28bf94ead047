/*
 * Extension shortcuts that delegate to ComposeColorUtils for #AARRGGBB output and hex parsing.
 */
@file:JvmName("ComposeColorUtilsKt")

package com.ixlalio.umc.grid.compose.utils

import androidx.compose.ui.graphics.Color

fun Color.toHex(): String  =  ComposeColorUtils.colorToHexString(this)
fun String.toComposeColor(): Color = ComposeColorUtils.hexToColor(this)
