/*
 * Groups a theme's accent palette as immutable color tokens: two ten-step scales from 50 to 900,
 * one with an "s" suffix, plus exact, exactText and main.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

import kotlinx.serialization.Serializable

/**
 * Serialization goes through AccentColorsSerializer, not a plugin-generated serializer, so adding,
 * renaming or removing a field needs a matching change there.
 */
@Serializable(with = AccentColorsSerializer::class)
data class AccentColors(
    val color50: ColorToken,
    val color100: ColorToken,
    val color200: ColorToken,
    val color300: ColorToken,
    val color400: ColorToken,
    val color500: ColorToken,
    val color600: ColorToken,
    val color700: ColorToken,
    val color800: ColorToken,
    val color900: ColorToken,
    val color50s: ColorToken,
    val color100s: ColorToken,
    val color200s: ColorToken,
    val color300s: ColorToken,
    val color400s: ColorToken,
    val color500s: ColorToken,
    val color600s: ColorToken,
    val color700s: ColorToken,
    val color800s: ColorToken,
    val color900s: ColorToken,
    val exact: ColorToken,
    val exactText: ColorToken,
    val main: ColorToken
)
