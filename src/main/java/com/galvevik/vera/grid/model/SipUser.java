/*
 * Describes one call party by SIP URI, display name and number, all mutable strings that start
 * null unless the URI constructor is used.
 */
package com.galvevik.vera.grid.model;

public class SipUser {

    private String mSipUri;
    private String mName;
    private String mNumber;

    public SipUser() {

    }

    public SipUser(String sipUri) {
        mSipUri = sipUri;
    }

    public String getSipUri() {
        return mSipUri;
    }

    public void setSipUri(String mSipUri) {
        this.mSipUri = mSipUri;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    /**
     * Leaves the number out, so two users that differ only by number print the same.
     */
    @Override
    public String toString() {
        return "SipUser{" +
                "mName='" + mName + '\'' +
                ", mSipUri='" + mSipUri + '\'' +
                '}';
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String mNumber) {
        this.mNumber = mNumber;
    }

}
