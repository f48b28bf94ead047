package com.galvevik.vera.grid.avatar;

/**
 * Interface for the {@link AvatarProvider} callback. Is called when any
 * avatar operation completed either with success or with failure.
 */
public interface AvatarProviderCallback {

    /**
     * Called when any operation succeeded
     * @param avatar The new avatar
     */
    void onSuccess(Avatar avatar);

    /**
     * Called when the database operation failed
     */
    void onError();
}
