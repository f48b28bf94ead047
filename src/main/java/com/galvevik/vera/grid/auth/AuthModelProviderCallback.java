/*
 * Receives results of the provider's queued operations; onSuccess may carry null.
 */
package com.galvevik.vera.grid.auth;

public interface AuthModelProviderCallback {

    void onSuccess(AuthModel model);

    void onFailure();
}
