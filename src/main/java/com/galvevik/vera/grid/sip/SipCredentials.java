package com.galvevik.vera.grid.sip;

/**
 * The softphone's SIP account from the UMC installation register reply: the umc_channel is the
 * SIP username.
 */
public class SipCredentials {

    private String umcChannel;
    private String password;

    public String getUmcChannel() {
        return umcChannel;
    }

    public void setUmcChannel(String umcChannel) {
        this.umcChannel = umcChannel;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
