/*
 * Callback that receives an error as a string.
 */
package com.galvevik.vera.grid.phoenix;

public interface IErrorCallback {
    void onError(final String error);
}
