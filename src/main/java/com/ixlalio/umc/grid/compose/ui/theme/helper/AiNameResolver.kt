/*
 * Gives the same LabelsRepository.getShomiLabel label to callers that hold a plain Context instead
 * of a composition.
 */
package com.ixlalio.umc.grid.compose.ui.theme.helper

import android.content.Context
import com.ixlalio.umc.grid.compose.ui.theme.repository.LabelsRepository

object AiNameResolver {
    fun get(context: Context): String = LabelsRepository.getShomiLabel(context)
}
