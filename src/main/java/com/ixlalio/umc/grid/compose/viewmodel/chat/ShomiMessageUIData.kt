/*
 * Holds one chat message for display with its MessageStatus; quickReplies may be null.
 */
package com.ixlalio.umc.grid.compose.viewmodel.chat

data class ShomiMessageUIData(
    val id:String,
    val message: String,
    val time:String,
    val isSummary:Boolean,
    val messageStatus:MessageStatus,
    val quickReplies:List<String>?,
)
