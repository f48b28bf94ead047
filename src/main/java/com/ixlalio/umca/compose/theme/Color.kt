/*
 * Holds the app's Compose colors as top-level values: a primary scale, a neutral scale,
 * translucent overlays, and colors for presence, calls, forwarding and deletion. Some entries are
 * var and can be reassigned at runtime. Plain top-level vars are not Compose state, so changing
 * one does not recompose UI that is already drawn. Colors are written as 0xAARRGGBB, with the
 * leading byte as alpha.
 */
package com.ixlalio.umca.compose.theme

import androidx.compose.ui.graphics.Color

/**
 * Same value as ColorPrimary900, but it is a var, so the two can drift apart if it is reassigned.
 */
var ColorPrimaryMain = Color(0xFF39006C)
var ColorPrimary50 = Color(0xFFF0E5FA)
val ColorPrimary100 = Color(0xFFD7C0F2)
var ColorPrimary200 = Color(0xFFBD95E9)
val ColorPrimary300 = Color(0xFFA267E1)
val ColorPrimary400 = Color(0xFF8D41DB)
val ColorPrimary500 = Color(0xFF6D01CD)
val ColorPrimary600 = Color(0xFF6001B5)
val ColorPrimary700 = Color(0xFF53029C)
val ColorPrimary800 = Color(0xFF460284)
val ColorPrimary900 = Color(0xFF39006C)
val ColorSecondaryMain = Color(0xFFAC96FF)
var ColorBackground = Color(0xFFF9F5FB)
var ColorNotificationErrorMain = Color(0xFFBE5851)
var ColorWarningMain = Color(0xFFFFAD87)
var ColorBannerMain = Color(0xFFF4C5C5)
var ColorBannerSecondaryMain = Color(0xFFFDD8B6)
var ColorDivider = Color(0xFFE4E4E4)
var ColorInfoBlue = Color(0xFF4B9CDD)
val ColorBorder = Color(0xFFEFEDEE)

val ColorNeutral50 = Color(0xFFFFFFFF)
val ColorNeutral100 = Color(0xFFF6F5F6)
val ColorNeutral200 = Color(0xFFF0EFF0)
val ColorNeutral300 = Color(0xFFE2E1E2)
val ColorNeutral400 = Color(0xFFC0BEC0)
val ColorNeutral500 = Color(0xFFA19FA1)
val ColorNeutral600 = Color(0xFF777677)
val ColorNeutral700 = Color(0xFF636263)
val ColorNeutral800 = Color(0xFF444344)
val ColorNeutral900 = Color(0xFF232223)
val ColorNeutralAlpha0 = Color(0xFF141414)
/**
 * The four alpha variants share the RGB of ColorNeutralAlpha0 and differ only in their alpha byte,
 * which rises from Alpha1 to Alpha4. Alpha0 is fully opaque.
 */
val ColorNeutralAlpha1 = Color(0x1A141414)
val ColorNeutralAlpha2 = Color(0x40141414)
val ColorNeutralAlpha3 = Color(0x80141414)
val ColorNeutralAlpha4 = Color(0xBF141414)
val ColorNeutralMain = Color(0xFF232223)

// Presence
val ColorPresenceOnline = Color(0xFF90E095)
val ColorPresenceOffline = Color(0xFFEFEFEF)
val ColorPresenceOnDevice = Color(0xFF4B64DD)
val ColorPresenceBusy = Color(0xFFDD4B4B)
val ColorPresenceAway = Color(0xFFF8CA1C)
/**
 * Aliases copy the Color at initialization, so reassigning the source later would not change them.
 */
val ColorPresenceDefault = ColorPresenceOffline

// Danger / call
val ColorDanger = ColorPresenceBusy
/**
 * The pressed state is a much lighter shade of the answer color.
 */
val ColorBtnAnswer = Color(0xFF4BDD6B)
val ColorBtnAnswerPressed = Color(0xFFC5F4D0)

// Forwarding
val ReachStatusColor = ColorPresenceOnDevice
/**
 * Shown next to ReachStatusColor, which reuses the on-device presence blue.
 */
val ForwardingStatusColor = Color(0xFFF8851C)

val ProfileWidgetCaptionColor = Color(0xFF8D8D8D)

val NeutralMain = Color(0xFF343434)

val ColorDelete = Color(0xFFB3261E)
