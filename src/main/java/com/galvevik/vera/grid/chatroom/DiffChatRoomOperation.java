/*
 * Binds DiffOperation's three type parameters to ChatDiffOperationAddValueHolder, String and
 * List<String>, adding no members.
 */
package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.DiffOperation;

import java.util.List;

public class DiffChatRoomOperation extends DiffOperation<ChatDiffOperationAddValueHolder, String,
    List<String>> {

}
