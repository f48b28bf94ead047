/*
 * Composable that returns the LabelsRepository.getShomiLabel label for the Android context of the
 * current composition.
 */
package com.ixlalio.umc.grid.compose.ui.theme.helper

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.ixlalio.umc.grid.compose.ui.theme.repository.LabelsRepository

@Composable
fun rememberAiName(): String {
    val context = LocalContext.current
    return LabelsRepository.getShomiLabel(context)
}
