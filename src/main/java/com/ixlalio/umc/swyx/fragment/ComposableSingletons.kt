/*
 * Holds composable lambdas for icons and text labels, each created once as a val inside an object
 * so every caller reuses the same instance. Text comes from string resources and colors from
 * AppTheme shades converted with toColor, so both are looked up during composition under the
 * current theme and locale.
 */
package com.ixlalio.umc.swyx.fragment

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

object ComposableSingletons {
    // Shared composable lambdas used by SwyxSettingsForwardingFragment
    object ForwardingFragmentLambdas {
        /**
         * Tints the arrow with the neutral 900 shade and labels it with the back content
         * description.
         */
        internal val backIcon: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                stringResource(R.string.content_description_back),
                tint = AppTheme.colors.neutral.color900.value.toColor(),
            )
        }
        /**
         * The RowScope receiver lets this fill row-content slots such as a button body;
         * cancelButtonText renders identical text and color.
         */
        internal val cancelText: @Composable RowScope.() -> Unit = {
            Text(
                stringResource(R.string.cancel),
                color = AppTheme.colors.neutral.color600.value.toColor(),
            )
        }
        /**
         * No tint argument is passed, so Icon's default tint applies, and the content description
         * is empty.
         */
        internal val closeIcon: @Composable () -> Unit = {
            Icon(
                painterResource(R.drawable.icon_close),
                "",
            )
        }
        internal val phoneNumberText: @Composable () -> Unit = {
            Text(
                stringResource(R.string.phone_number),
            )
        }
        /**
         * Same content as phoneNumberText, using Text's default color.
         */
        internal val phoneNumberTextAlt: @Composable () -> Unit = {
            Text(
                stringResource(R.string.phone_number),
            )
        }
        internal val cancelButtonText: @Composable RowScope.() -> Unit = {
            Text(
                stringResource(R.string.cancel),
                color = AppTheme.colors.neutral.color600.value.toColor(),
            )
        }
        /**
         * Uses the brand 600 shade, unlike the neutral 600 used by the cancel labels.
         */
        internal val transferConfirmText: @Composable RowScope.() -> Unit = {
            Text(
                stringResource(R.string.dialog_transfer_confirm),
                color = AppTheme.colors.brand.color600.value.toColor(),
            )
        }
        /**
         * Identical to backIcon, including its tint and description.
         */
        internal val backIconAlt: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                stringResource(R.string.content_description_back),
                tint = AppTheme.colors.neutral.color900.value.toColor(),
            )
        }
    }
}
