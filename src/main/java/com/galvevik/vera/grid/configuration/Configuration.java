package com.galvevik.vera.grid.configuration;

import android.util.Log;

import com.galvevik.vera.grid.utils.UrlUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Represents an immutable grid configuration.
 *
 */
public class Configuration {
    /** Class TAG for logging purposes. */
    private final String TAG = "Configuration";

    /** Main endpoint. */
    private final Endpoint main;

    /** Meetings endpoint. */
    private final Endpoint meetings;

    /**
     * Constructor.
     *
     * @param mainEndpoint Main endpoint.
     * @param meetingsEndpoint Meetings (videochat) endpoint.
     */
    Configuration(Endpoint mainEndpoint, Endpoint meetingsEndpoint) {
        main = mainEndpoint;
        meetings = meetingsEndpoint;
    }

    /**
     * Returns true if main endpoint uses ssl, false otherwise.
     * @return Boolean.
     */
    public boolean isSsl() {
        // SSL reflects the main endpoint only; the meetings endpoint's flag is not consulted.
        return main.isSsl();
    }

    /**
     * Returns main (default) endpoint instance.
     * @return Endpoint instance.
     */
    public Endpoint getMainEndpoint() {
        return main;
    }

    /**
     * Returns meetings (video-chat) endpoint instance.
     * @return Endpoint instance.
     */
    public Endpoint getMeetingsEndpoint() {
        return meetings;
    }

    /**
     * Returns Endpoint instance for given URL.
     * If no Endpoint instance is found for the URL, a new one is created and not stored for later usage.
     * @param url URL to find endpoint instance for.
     * @return Endpoint instance.
     */
    public Endpoint getEndpoint(String url) {
        // Matching is by hostname only, so scheme, port and path differences are ignored.
        String urlHostname = UrlUtils.getHostname(url);
        // Main is checked before meetings, so when both share a hostname, main wins.
        for(Endpoint endpoint : getEndpoints()) {
            if(UrlUtils.getHostname(endpoint.getUrl()).equals(urlHostname)) {
                String msg = String.format("Matching endpoint for: %s: %s", url, endpoint);
                Log.v(TAG, msg);
                return endpoint;
            }
        }
        String msg = String.format("No matching endpoint for: %s", url);
        Log.w(TAG, msg);
        boolean ssl = url.contains("https://") || url.contains("wss://");
        // The URL serves as both url and name, and the result is not added to this configuration.
        return new Endpoint(url, url, ssl);
    }

    /**
     * Returns list of Endpoints.
     * @return List of Endpoint instances.
     */
    public List<Endpoint> getEndpoints() {
        // A new list is built on each call, so changes to it do not affect this configuration.
        List<Endpoint> endpoints = new LinkedList<>();
        endpoints.add(main);
        endpoints.add(meetings);
        return endpoints;
    }

    @Override
    public String toString() {
        return "Configuration{" +
                "ssl=" + main.isSsl() +
                ", main=" + main +
                ", meetings=" + meetings +
                '}';
    }
}
