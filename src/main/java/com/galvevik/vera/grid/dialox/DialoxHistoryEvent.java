/*
 * Models one event of a conversation history and classifies it by its as, type and eventClass
 * fields. The is… checks combine these string fields, and getSummary reads the summary out of the
 * payload tree only when the event is a summary template. metadata and payload stay as Jackson
 * trees, while shomiMessage and userMessage are filled only through their setters.
 */
package com.galvevik.vera.grid.dialox;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * One event of a Dialox conversation: {as, id, metadata, time, type, visibility, payload}.
 * <ul>
 * <li>Shomi message: as "bot", type "text"; payload {message, quick_replies[{content_type, title}]}.</li>
 * <li>User message: type "user_message"; payload {text}.</li>
 * <li>Summary template: type "template", payload class "summary"; the summary is payload.card.subtitle.</li>
 * </ul>
 */
public class DialoxHistoryEvent {

    /**
     * The checks call equals on these constants, so a null field simply fails a check instead of
     * throwing.
     */
    static final String AS_BOT = "bot";
    static final String TYPE_TEXT = "text";
    static final String TYPE_USER_MESSAGE = "user_message";
    static final String TYPE_TEMPLATE = "template";
    static final String CLASS_SUMMARY = "summary";

    private String as;
    private String id;
    private JsonNode metadata;
    private String time;
    private String type;
    private String visibility;
    private JsonNode payload;
    /**
     * Kept apart from type: isSummaryTemplate needs type "template" and this class to be
     * "summary".
     */
    private String eventClass;
    private ShomiMessage shomiMessage;
    private UserMessage userMessage;

    /**
     * Needs both as "bot" and type "text"; a bot event of another type, or a "text" event not sent
     * as the bot, is not a Shomi message.
     */
    public boolean isShomiMessageEvent() {
        return AS_BOT.equals(as) && TYPE_TEXT.equals(type);
    }

    public boolean isUserMessageEvent() {
        return TYPE_USER_MESSAGE.equals(type);
    }

    /**
     * A message of the conversation, from Shomi or from the user.
     */
    public boolean isShomiConversationMessageEvent() {
        return isShomiMessageEvent() || isUserMessageEvent();
    }

    public boolean isSummaryTemplate() {
        return TYPE_TEMPLATE.equals(type) && CLASS_SUMMARY.equals(eventClass);
    }

    /**
     * The card subtitle of a summary template, or null.
     */
    public String getSummary() {
        if (!isSummaryTemplate() || payload == null) {
            return null;
        }
        // path() never returns null, so a payload without "card" yields a missing node instead of
        // throwing; for example {"card":{}} gives null and {"card":{"subtitle":"Done"}} gives
        // "Done".
        JsonNode subtitle = payload.path("card").path("subtitle");
        return subtitle.isMissingNode() || subtitle.isNull() ? null : subtitle.asText();
    }

    public String getAs() {
        return as;
    }

    public void setAs(String as) {
        this.as = as;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public JsonNode getMetadata() {
        return metadata;
    }

    public void setMetadata(JsonNode metadata) {
        this.metadata = metadata;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public JsonNode getPayload() {
        return payload;
    }

    public void setPayload(JsonNode payload) {
        this.payload = payload;
    }

    public String getEventClass() {
        return eventClass;
    }

    public void setEventClass(String eventClass) {
        this.eventClass = eventClass;
    }

    public ShomiMessage getShomiMessage() {
        return shomiMessage;
    }

    public void setShomiMessage(ShomiMessage shomiMessage) {
        this.shomiMessage = shomiMessage;
    }

    public UserMessage getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(UserMessage userMessage) {
        this.userMessage = userMessage;
    }
}
