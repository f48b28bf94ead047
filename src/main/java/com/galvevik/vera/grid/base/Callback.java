/*
 * Completion callback with success and error methods, neither carrying data.
 */
package com.galvevik.vera.grid.base;

public interface Callback {

    void onSuccess();

    void onError();
}
