/*
 * Callback interface that hands a single username string to its implementer.
 */
package com.galvevik.vera.grid;

public interface GetUsernameCallback {
    void onGetUsername(String username);
}
