package com.galvevik.vera.grid.sip;

/**
 * Callback for SIP events; it has a single join notification.
 */
public interface SIPListener {

    /**
     * Called when the UMC installation joins.
     */
    void onUmcInstallationJoin();
}
