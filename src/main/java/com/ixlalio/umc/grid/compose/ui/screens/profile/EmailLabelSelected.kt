/*
 * Label-picker callback for one email row: resolves the chosen DialogType to a string through the
 * context and stores it with the row's unchanged text.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import android.content.Context
import com.ixlalio.umc.grid.compose.viewmodel.MyProfileViewModel

class EmailLabelSelected(
    private val profileViewModel: MyProfileViewModel,
    private val index: Int,
    private val inputText: String,
    private val context: Context
) : (MyProfileViewModel.DialogType) -> Unit {
    override fun invoke(newLabel: MyProfileViewModel.DialogType) {
        profileViewModel.updateEmail(
            index,
            inputText,
            newLabel.getString(context)
        )
    }
}
