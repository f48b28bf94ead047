/*
 * Keeps composable lambdas for the edit-profile screen as fields of Kotlin objects, so each lambda
 * is built once and the same instance is reused wherever it is passed. The icons take their tint
 * from AppTheme colours, converted with toColor, and their content descriptions from string
 * resources.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

internal object ComposableSingletons {

    /**
     * Each lambda here reads AppTheme and string resources only when it runs, so it needs a
     * composition that provides them.
     */
    object EditMyProfileScreenKt {
        /**
         * Uses the same Clear icon as cancelIcon; only the description and the neutral 900 tint
         * tell them apart.
         */
        val discardChangesIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Clear,
                contentDescription = stringResource(id = R.string.discard_changes),
                tint = AppTheme.colors.neutral.color900.value.toColor()
            )
        }

        /**
         * Takes the brand 600 tint.
         */
        val cancelIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Clear,
                contentDescription = stringResource(id = R.string.cancel),
                tint = AppTheme.colors.brand.color600.value.toColor()
            )
        }

        // Decoration box that fills the field and places the text at the start, vertically centred.
        val innerTextFieldBox: @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) { innerTextField() }
        }

        /**
         * The auto-mirrored arrow flips to point the other way in right-to-left layouts.
         */
        val backIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(id = R.string.content_description_back),
                tint = AppTheme.colors.neutral.color900.value.toColor()
            )
        }
    }
}
