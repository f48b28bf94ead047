package com.galvevik.vera.grid.dialox;

/**
 * A message the user sent to Shomi (payload {"text"}).
 */
public class UserMessage {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
