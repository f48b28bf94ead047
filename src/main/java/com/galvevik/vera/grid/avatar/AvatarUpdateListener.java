/*
 * Callbacks for avatar download, upload and delete results, plus one error callback.
 */
package com.galvevik.vera.grid.avatar;

public interface AvatarUpdateListener {

    void onAvatarDownloaded();

    void onAvatarUploaded();

    void onAvatarDeleted();

    void onError();
}
