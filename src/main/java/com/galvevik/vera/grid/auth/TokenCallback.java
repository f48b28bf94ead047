/*
 * Reports either a token string or an error message as text.
 */
package com.galvevik.vera.grid.auth;

/**
 *
 * A Token callback
 */
public interface TokenCallback {

    void onSuccess(String token);

    void onError(String error);
}
