/*
 * Pairs each call-quality state with a banner string resource and, when read inside composition, a
 * banner color; GOOD and UNKNOWN both carry the empty string and a transparent color.
 */
package com.ixlalio.umc.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

enum class CallQualityUI(val message: Int) {
    NO_CONNECTION(message = R.string.banner_no_connection),
    POOR(message = R.string.banner_poor_call_quality),
    MODERATE(message = R.string.banner_moderate_call_quality),
    GOOD(message = R.string.empty),
    RECONNECTING(message = R.string.banner_reconnecting),
    SUSPENDED(message = R.string.banner_suspended_call_quality),
    UNKNOWN(message = R.string.empty);


    /**
     * The getter is composable because it reads AppTheme colors, so it can only be read from
     * composable code; the `when` covers every constant, and only NO_CONNECTION gets the error
     * color.
     */
    val bannerColor: Color
        @Composable get() = when (this) {
            CallQualityUI.NO_CONNECTION -> AppTheme.colors.system.colorError.light.value.toColor()
            CallQualityUI.POOR,
            CallQualityUI.MODERATE,
            CallQualityUI.RECONNECTING,
            CallQualityUI.SUSPENDED -> AppTheme.colors.system.colorWarning.light.value.toColor()
            CallQualityUI.GOOD,
            CallQualityUI.UNKNOWN -> Color.Transparent
        }
}
