/*
 * Date header row of the chat list, holding its day text.
 */
package com.ixlalio.umc.grid.compose.viewmodel.chat

class ChatDateUIItem(val date: String) : ChatUIItem(1)
