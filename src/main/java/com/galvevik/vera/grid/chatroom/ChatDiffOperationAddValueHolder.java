/*
 * Mutable container for a chat diff, with three separate slots: an added value, the chat's last
 * message and a members diff.
 */
package com.galvevik.vera.grid.chatroom;

public class ChatDiffOperationAddValueHolder {
    /**
     * Each slot stays null until its setter runs. Nothing here links or checks the slots against
     * each other, so a reader must null-check whichever slot it reads, and may find any mix of
     * them filled.
     */
    private ChatDiffOperationAddValue chatDiffOperationAddValue;
    private ChatLastMessage chatDiffOperationLastMessageValue;
    private ChatMembersDiffOperation chatMembersDiffOperation;

    public ChatDiffOperationAddValue getChatDiffOperationAddValue() {
        return chatDiffOperationAddValue;
    }

    public void setChatDiffOperationAddValue(ChatDiffOperationAddValue chatDiffOperationAddValue) {
        this.chatDiffOperationAddValue = chatDiffOperationAddValue;
    }

    public ChatLastMessage getChatDiffOperationLastMessageValue() {
        return chatDiffOperationLastMessageValue;
    }

    public void setChatDiffOperationLastMessageValue(ChatLastMessage chatDiffOperationLastMessageValue) {
        this.chatDiffOperationLastMessageValue = chatDiffOperationLastMessageValue;
    }

    public ChatMembersDiffOperation getChatMembersDiffOperation() {
        return chatMembersDiffOperation;
    }

    public void setChatMembersDiffOperation(ChatMembersDiffOperation chatMembersDiffOperation) {
        this.chatMembersDiffOperation = chatMembersDiffOperation;
    }
}
