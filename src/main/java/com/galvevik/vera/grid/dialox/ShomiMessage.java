/*
 * Holds a parsed message's text and its quick replies, as filled in by DialoxHistoryEventMapper.
 */
package com.galvevik.vera.grid.dialox;

import java.util.ArrayList;
import java.util.List;

public class ShomiMessage {

    public static final String MESSAGE = "message";
    public static final String QUICK_REPLIES = "quick_replies";

    private String message;
    private List<QuickReply> quickReplies = new ArrayList<>();

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<QuickReply> getQuickReply() {
        return quickReplies;
    }

    /**
     * A null list is replaced by an empty one, so getQuickReply never returns null. A non-null
     * list is stored as given, not copied.
     */
    public void setQuickReply(List<QuickReply> quickReplies) {
        if (quickReplies == null) {
            this.quickReplies = new ArrayList<>();
            return;
        }
        this.quickReplies = quickReplies;
    }
}
