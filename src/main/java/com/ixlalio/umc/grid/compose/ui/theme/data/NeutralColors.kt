/*
 * Holds one neutral color palette decoded with kotlinx.serialization, where each property reads
 * one key of a JSON object. Shade keys "50" through "900", their "s"-suffixed twins, and white,
 * black and main each become a ColorToken.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NeutralColors(
    @SerialName("50")
    val color50: ColorToken,
    @SerialName("100")
    val color100: ColorToken,
    @SerialName("200")
    val color200: ColorToken,
    @SerialName("300")
    val color300: ColorToken,
    @SerialName("400")
    val color400: ColorToken,
    @SerialName("500")
    val color500: ColorToken,
    @SerialName("600")
    val color600: ColorToken,
    @SerialName("700")
    val color700: ColorToken,
    @SerialName("800")
    val color800: ColorToken,
    @SerialName("900")
    val color900: ColorToken,
    val white: ColorToken,
    val black: ColorToken,
    @SerialName("50s")
    val color50s: ColorToken,
    @SerialName("100s")
    val color100s: ColorToken,
    @SerialName("200s")
    val color200s: ColorToken,
    @SerialName("300s")
    val color300s: ColorToken,
    @SerialName("400s")
    val color400s: ColorToken,
    @SerialName("500s")
    val color500s: ColorToken,
    @SerialName("600s")
    val color600s: ColorToken,
    @SerialName("700s")
    val color700s: ColorToken,
    @SerialName("800s")
    val color800s: ColorToken,
    @SerialName("900s")
    val color900s: ColorToken,
    val main: ColorToken,
)
