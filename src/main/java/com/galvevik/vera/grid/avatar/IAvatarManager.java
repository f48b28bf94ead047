/*
 * Declares uploading, linking and deleting the user's avatar, and adding or removing
 * AvatarUpdateListener subscribers.
 */
package com.galvevik.vera.grid.avatar;

import java.io.File;

public interface IAvatarManager {

    void uploadAvatar(File avatarfile);

    String getPersonalAvatarLink();

    void deleteAvatar();

    void subscribe(AvatarUpdateListener listener);

    void unsubscribe(AvatarUpdateListener listener);
}
