package com.galvevik.vera.grid.model.alerter;

/**
 * The ringing state reported for one endpoint of a call: a SIP-like status code and its phrase.
 */
public class RingingStatus {

    private int code;
    private String phrase;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getPhrase() {
        return phrase;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }
}
