/*
 * Text-change callback for one email row: updates the local text, then the view model entry at
 * index.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import com.ixlalio.umc.grid.compose.viewmodel.Email
import com.ixlalio.umc.grid.compose.viewmodel.MyProfileViewModel

class EmailInputChanged(
    private val setInputText: (String) -> Unit,
    private val profileViewModel: MyProfileViewModel,
    private val index: Int,
    private val email: Email
) : (Any?) -> Unit {
    override fun invoke(inputText: Any?) {
        setInputText(inputText.toString())
        // Keeps the label of the email captured at construction, so only the address changes.
        profileViewModel.updateEmail(
            index,
            inputText.toString(),
            email.label
        )
    }
}
