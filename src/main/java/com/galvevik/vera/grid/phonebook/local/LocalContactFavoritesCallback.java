/*
 * Receives a contact id and its favorite state after an add or remove.
 */
package com.galvevik.vera.grid.phonebook.local;

public interface LocalContactFavoritesCallback {
    void onFavorites(final long localContactId, final boolean favorite);
}
