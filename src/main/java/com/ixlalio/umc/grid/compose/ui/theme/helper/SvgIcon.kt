/*
 * Holds the sizes, path data and fill rule that parseSinglePathSvg extracts for IconStore.
 */
package com.ixlalio.umc.grid.compose.ui.theme.helper

data class SvgIcon(
    val width: Float = 24f,
    val height: Float = 24f,
    val viewBoxW: Float = 24f,
    val viewBoxH: Float = 24f,
    val pathData: String,
    val fillRuleEvenOdd: Boolean
)
