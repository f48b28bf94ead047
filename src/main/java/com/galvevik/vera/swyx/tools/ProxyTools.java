package com.galvevik.vera.swyx.tools;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

public class ProxyTools {

    private static final String TAG =  ProxyTools.class.getSimpleName();

    /**
     * Get proxy informations if exists or [none]
     *
     * @param url
     *            The URL to use for get proxy config.
     *
     * @return
     *      The proxy configuration.
     */
    public static Proxy getProxy(String url) {
        ProxySelector defaultProxySelector = ProxySelector.getDefault();
        // A null or empty URL falls back to a fixed HTTPS URL so the selector still gets a target
        // to resolve.
        if (url == null || url.isEmpty()) {
            // google's home url to be used a sample
            url = "https://www.google.com";
        }
        List<java.net.Proxy> proxyList = null;
        if (defaultProxySelector != null) {
            try {
                proxyList = defaultProxySelector.select(new URI(url));
            } catch (Exception e) {
                android.util.Log.d(TAG, "URI exception: ", e);
            }
        }
        Proxy proxy = Proxy.NO_PROXY;
        // HTTPS localhost URLs always get NO_PROXY. Otherwise the first entry that is not NO_PROXY
        // wins, and a list of only direct entries yields NO_PROXY.
        if (proxyList != null && proxyList.size() > 0 && !url.startsWith("https://localhost")) {
            for (final java.net.Proxy p : proxyList) {
                if (p != java.net.Proxy.NO_PROXY) {
                    proxy = p;
                    break;
                }
            }
        }
        if (proxy != null) {
            android.util.Log.d(TAG, "proxy = " + proxy);
        }
        return proxy;
    }

}
