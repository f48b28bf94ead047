/*
 * Copies the connectivity value captured at construction into the view model's showCallerIDDialog
 * flag, so a captured false writes false.
 */
package com.ixlalio.umc.swyx.screens

import com.ixlalio.umc.swyx.viewmodel.SwyxProfileViewModel

internal class SetShowCallerIdDialogAction(
    private val viewModel: SwyxProfileViewModel,
    private val isNetworkConnected: Boolean,
) : () -> Unit {
    override fun invoke() {
        viewModel.showCallerIDDialog = isNetworkConnected
    }
}
