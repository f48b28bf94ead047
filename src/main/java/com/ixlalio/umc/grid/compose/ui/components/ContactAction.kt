/*
 * Two contact actions a user can pick: call or message.
 */
package com.ixlalio.umc.grid.compose.ui.components

enum class ContactAction {
    CALL, MESSAGE
}
