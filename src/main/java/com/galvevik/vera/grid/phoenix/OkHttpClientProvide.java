/*
 * Package-private contract that supplies an OkHttp client configured for a given endpoint.
 */
package com.galvevik.vera.grid.phoenix;

import com.galvevik.vera.grid.configuration.Endpoint;

import okhttp3.OkHttpClient;

interface OkHttpClientProvide {

    OkHttpClient obtain(final Endpoint endpoint);
}
