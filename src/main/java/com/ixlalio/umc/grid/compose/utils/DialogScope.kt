package com.ixlalio.umc.grid.compose.utils

/**
 * Defines the ownership scope of a dialog.
 *
 * Each dialog request carries the scope of the part of the application
 * that initiated it.
 */
enum class DialogScope {

    /**
     * Dialogs initiated outside of call or chat contexts.
     */
    MAIN,

    /**
     * Dialogs initiated from chat-related UI.
     */
    CHAT,

    /**
     * Dialogs initiated from call-related UI.
     */
    CALL
}
