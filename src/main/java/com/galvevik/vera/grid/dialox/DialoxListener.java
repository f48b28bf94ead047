/*
 * Callbacks for conversation updates: deletion, a parsed history page, conversation meta, an
 * incoming message event, thinking state and a summary.
 */
package com.galvevik.vera.grid.dialox;

public interface DialoxListener {

    void onDeleted();

    void onHistory(DialoxHistory history);

    void onConversationMeta(ConversationMeta conversationMeta);

    void onShomiMessageReceived(DialoxHistoryEvent dialoxHistoryEvent);

    void onShomiThinkingEvent(boolean isThinking);

    void onSummaryReceived(String summary);
}
