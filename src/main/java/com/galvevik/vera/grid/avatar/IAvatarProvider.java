/*
 * Declares callback-based insert, update, delete and load of the stored avatar, plus a getter that
 * returns a result directly.
 */
package com.galvevik.vera.grid.avatar;

public interface IAvatarProvider {

    void insertAvatar(final Avatar avatar, final AvatarProviderCallback callback);

    void updateAvatar(final Avatar newAvatar, final AvatarProviderCallback callback);

    void deleteAvatar(final AvatarProviderCallback callback);

    void getAvatar(final AvatarProviderCallback callback);

    Avatar getAvatar();
}
