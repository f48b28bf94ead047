/*
 * Text-change callback for one phone row: updates the local text, then the view model entry at
 * index.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import com.ixlalio.umc.calls.models.PhoneNumber
import com.ixlalio.umc.grid.compose.viewmodel.MyProfileViewModel

class PhoneInputChanged(
    private val setInputText: (String) -> Unit,
    private val profileViewModel: MyProfileViewModel,
    private val index: Int,
    private val phoneNumber: PhoneNumber
) : (Any?) -> Unit {
    override fun invoke(inputText: Any?) {
        setInputText(inputText.toString())
        // Keeps the label of the phone number captured at construction, so only the number
        // changes.
        profileViewModel.updatePhoneNumber(
            index,
            inputText.toString(),
            phoneNumber.label
        )
    }
}
