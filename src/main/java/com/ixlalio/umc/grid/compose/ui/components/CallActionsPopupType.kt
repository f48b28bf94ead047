/*
 * Names the two kinds of call actions popup: transfer or call.
 */
package com.ixlalio.umc.grid.compose.ui.components

enum class CallActionsPopupType {
    TRANSFER, CALL
}
