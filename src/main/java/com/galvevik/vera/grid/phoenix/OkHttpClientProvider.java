/*
 * Singleton that supplies one OkHttp client per endpoint URL, built on first request and cached
 * after that. Clients use HTTP/1.1 only and bypass any proxy. Connects time out after 5 s, reads
 * and writes after 10 s. The server certificate is pinned when the endpoint has a hash.
 */
package com.galvevik.vera.grid.phoenix;

import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.grid.configuration.Endpoint;
import com.galvevik.vera.grid.utils.UrlUtils;

import java.net.Proxy;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public enum OkHttpClientProvider implements OkHttpClientProvide {

    INSTANCE {
        private final ConcurrentHashMap<String, OkHttpClient> clients = new ConcurrentHashMap<>();
        private final String tag = OkHttpClientProvider.class.getSimpleName();


        // Synchronized so two threads asking for the same new URL share one client. The cache key
        // is the URL alone, so a later endpoint with the same URL but a different hash gets the
        // first client and its pinning.
        public synchronized OkHttpClient obtain(final Endpoint endpoint) {
            OkHttpClient client = clients.get(endpoint.getUrl());
            if (client == null) {
                final String hostname = UrlUtils.getHostname(endpoint.getUrl());
                final String sslHash = endpoint.getSslHash();
                final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                        .connectTimeout(5L, TimeUnit.SECONDS)
                        .readTimeout(10L, TimeUnit.SECONDS)
                        .writeTimeout(10L, TimeUnit.SECONDS)
                        .proxy(Proxy.NO_PROXY)
                        ;
                if (TextUtils.isEmpty(sslHash)) {
                    Log.d(tag, String.format(
                            "No certificate pinning hash provided for endpoint: %s",
                            endpoint));
                } else {
                    Log.d(tag, String.format(
                            "Certificate pinning hash available for endpoint: %s", endpoint));
                    // The pin is bound to the hostname taken from the URL, so that host must
                    // present a certificate matching sslHash.
                    builder.certificatePinner(
                            new CertificatePinner.Builder().add(hostname, sslHash).build());
                }
                client = builder.build();
                clients.put(endpoint.getUrl(), client);
            }
            Log.v(tag, String.format("OkHttp client for %s: %s", endpoint.getUrl(), client));
            return client;
        }
    }
}
