/*
 * Endpoint is an immutable value holding a grid endpoint's URL, name, SSL flag and SSL hash, all
 * fixed at construction. Configuration holds two of these and matches a URL to one by comparing
 * hostnames. It builds an ad-hoc Endpoint with name equal to the URL when no hostname matches.
 */
package com.galvevik.vera.grid.configuration;

/**
 * Single grid Endpoint representation.
 *
 */

public class Endpoint {
    /** Endpoint URL. */
    private final String url;
    /** Endpoint name. */
    private final String name;
    /** Boolean indicating whether endpoint uses https or wss. */
    private final boolean ssl;
    /** SSL hash of this endpoint. */
    private final String sslHash;

    /** Constructor. */
    public Endpoint(String url, String name, boolean ssl, String sslHash) {
        this.url = url;
        this.name = name;
        this.ssl = ssl;
        this.sslHash = sslHash;
    }

    /**
     * Leaves sslHash as an empty string rather than null, so getSslHash never returns null for
     * endpoints built this way.
     */
    public Endpoint(String url, String name, boolean ssl) {
        this.url = url;
        this.name = name;
        this.ssl = ssl;
        this.sslHash = "";
    }

    public String getUrl() {
        return this.url;
    }

    public String getName() {
        return this.name;
    }

    public boolean isSsl() {
        return this.ssl;
    }

    public String getSslHash() {
        return this.sslHash;
    }

    @Override
    public String toString() {
        // hashCode is not overridden, so the value printed here is the identity hash; two
        // endpoints with equal fields print different values.
        return "Endpoint{" +
                "url='" + url + '\'' +
                ", name='" + name + '\'' +
                ", ssl=" + ssl +
                ", sslHash=" + sslHash +
                ", hashCode=" + hashCode() +
                '}';
    }
}
