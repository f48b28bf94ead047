package com.galvevik.vera.grid.avatar;

import com.galvevik.vera.grid.concurrency.TaskExecutor;
import com.galvevik.vera.grid.database.DataManager;
import com.galvevik.vera.grid.database.GridEntityDTO;

import java.util.Collection;
import java.util.concurrent.Executor;

/**
 * Singleton class that stores the current state of the avatar.
 * Allows interaction with the database to store and retrieve
 * the latest state.
 * <p>
 * All database calls are performed on a separate working thread
 */
public enum AvatarProvider implements IAvatarProvider {
    INSTANCE;

    private volatile Avatar mAvatar;
    private transient Executor mExecutor;

    {
        // Every store call and every write to mAvatar below is submitted through this executor.
        mExecutor = TaskExecutor.getNewInstance(1);
    }

    /**
     * Insert a new avatar into the database store
     *
     * @param avatar: The new avatar
     */
    public void insertAvatar(final Avatar avatar, final AvatarProviderCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int result = DataManager.FILESYSTEM.insert(avatar);
                // A result of 0 counts as failure, and the cached avatar is then left unchanged.
                if (result == 0) {
                    if (callback != null) {
                        callback.onError();
                    }
                } else {
                    mAvatar = avatar;
                    if (callback != null) {
                        callback.onSuccess(avatar);
                    }
                }
            }
        });
    }

    /**
     * Update an avatar in the database store
     *
     * @param newAvatar: The new avatar
     */
    public void updateAvatar(final Avatar newAvatar, final AvatarProviderCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int result = DataManager.FILESYSTEM.update(newAvatar);
                if (result == 0) {
                    if (callback != null) {
                        callback.onError();
                    }
                } else {
                    mAvatar = newAvatar;
                    if (callback != null) {
                        callback.onSuccess(newAvatar);
                    }
                }
            }
        });
    }

    /**
     * Delete the avatar from the database store
     */
    public void deleteAvatar(final AvatarProviderCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Collection<GridEntityDTO> dtos =
                        DataManager.FILESYSTEM.select(Avatar.AVATAR_DB_NAME);

                // Removes every stored avatar entry, not just one. onError is called if any
                // individual delete fails.
                boolean failed = false;
                for (GridEntityDTO dataStorable : dtos) {
                    Avatar avatar = new Avatar();
                    avatar.populateWithData(dataStorable);
                    if (DataManager.FILESYSTEM.delete(avatar) == 0) {
                        failed = true;
                    }
                }

                // With the cache cleared, the next getAvatar(callback) reloads from the store.
                mAvatar = null;
                if (callback != null) {
                    if (failed) {
                        callback.onError();
                    } else {
                        callback.onSuccess(null);
                    }
                }
            }
        });
    }

    /**
     * Retrieve the latest user avatar.
     * Interacts with the working thread
     *
     * @param callback Callback that will be called when the operation completes
     */
    public void getAvatar(final AvatarProviderCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Only the first call loads from the store; later calls return the cached object.
                // A failed load calls onError.
                Avatar avatar;
                try {
                    avatar = getAvatarLazy();
                } catch (RuntimeException e) {
                    if (callback != null) {
                        callback.onError();
                    }
                    return;
                }

                if (callback != null) {
                    callback.onSuccess(avatar);
                }
            }
        });
    }

    /**
     * Retrieve the latest user avatar
     *
     * @return {@link Avatar}
     */
    public Avatar getAvatar() {
        // Returns the cached state without lazy loading.
        return mAvatar;
    }

    /**
     * Synchronized internal method for loading the latest avatar state. This will always be
     * called from the working thread.
     *
     * @return the most recent {@link Avatar} state.
     */
    private synchronized Avatar getAvatarLazy() {
        if (mAvatar == null) {
            // The cache is set only after loading succeeds. If select or the size check throws,
            // later calls retry the load.
            Avatar avatar = new Avatar();

            Collection<GridEntityDTO> dtos =
                    DataManager.FILESYSTEM.select(Avatar.AVATAR_DB_NAME);

            // More than one stored entry throws. Zero entries leave an Avatar with no fields.
            if (dtos.size() > 1) {
                throw new IllegalStateException(String.format("There should only be " +
                                "one avatar object in the database, found %s",
                        dtos.size()));
            }

            for (GridEntityDTO dataStorable : dtos) {
                avatar.populateWithData(dataStorable);
            }
            mAvatar = avatar;
        }
        return mAvatar;
    }
}
