package com.ixlalio.umca.compose.theme

import androidx.compose.material.Typography
import androidx.compose.runtime.Composable

/**
 * Text styles of VeraTheme: the Material defaults.
 */
val typography = Typography()

@Composable
fun getTypography(): Typography = typography
