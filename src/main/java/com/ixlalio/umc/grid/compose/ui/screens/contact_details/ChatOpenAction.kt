/*
 * Click handler object that either starts a direct chat with chatUserId or, when isShomi is set,
 * opens the shomi chat screen.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import android.content.Context
import com.ixlalio.umc.utils.NavigateTo

internal class ChatOpenAction(
    private val isShomi: Boolean,
    private val chatUserId: String?,
    private val context: Context,
    private val createDirectChat: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (!isShomi) {
            // A null chatUserId makes the click do nothing.
            chatUserId?.let(createDirectChat)
        } else {
            NavigateTo.shomiChatActivity(context, null)
        }
    }
}
