/*
 * Holds the content type and title of one reply button, both plain strings set through setters.
 */
package com.galvevik.vera.grid.dialox;

/**
 * A reply button offered with a Shomi message.
 */
public class QuickReply {

    private String contentType;
    private String title;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
