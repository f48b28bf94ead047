/*
 * Click handler that flips the shared expanded flag, reading its current value on each click.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class TogglePersonalInfoExpanded(private val expandedDelegate: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        expandedDelegate.value = !expandedDelegate.value
    }

}
