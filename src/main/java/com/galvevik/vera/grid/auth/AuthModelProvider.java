/*
 * Enum singleton that caches one AuthModel in memory and keeps at most one record under the auth
 * model name in the filesystem store. Callback variants queue their work on the provider's own
 * executor, while the plain variants run on the caller's thread. The cache is set after a
 * successful insert or update, cleared on delete, and filled lazily by getModelFromDb, which also
 * trims duplicate records. getActiveModel without a callback returns only the cache, so it is null
 * until a load, add or update has happened.
 */
package com.galvevik.vera.grid.auth;

import android.util.Log;

import com.galvevik.vera.grid.concurrency.TaskExecutor;
import com.galvevik.vera.grid.database.DataManager;
import com.galvevik.vera.grid.database.GridEntityDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Provider for Auth model {@link AuthModelProvider}
 */
@SuppressWarnings("ALL")
public enum AuthModelProvider implements IAuthModelProvider {

    /**
     * application singleton, holds state of authorised user
     */
    INSTANCE {

        /** Log tag */
        private final String tag = AuthModelProvider.class.getSimpleName();
        /** Auth model */
        private volatile AuthModel model;
        /** Background executor */
        private final transient Executor executor = TaskExecutor.getNewInstance(1);

        @Override public void addModel(final AuthModel model) {
            addModel(model, null);
        }

        // The cache is replaced only when insert reports exactly one written record; any other
        // count leaves the previous model in memory and calls onFailure.
        @Override public void addModel(final AuthModel model, final AuthModelProviderCallback callback) {

            Runnable task = () -> {

                if (DataManager.FILESYSTEM.insert(model) != 1) {
                    Log.e(tag, "addModel: failed to persist auth model");
                    if (callback != null)
                        callback.onFailure();
                } else {
                    // Runs after the insert so the new record is kept, while the other records
                    // under the same name are removed by UUID.
                    deleteOtherModels(model);
                    this.model = model;
                    if (callback != null)
                        callback.onSuccess(model);
                }
            };
            executor.execute(task);
        }

        @Override public AuthModel updateModel(final AuthModel model) {
            update(model);
            return this.model;
        }

        // callback must not be null here, because it is called without a check.
        @Override public void updateModel(final AuthModel model, final AuthModelProviderCallback callback) {

            Runnable task = () -> {
                update(model);
                callback.onSuccess(model);
            };
            executor.execute(task);
        }

        // Synchronized on INSTANCE, the same lock as getModelFromDb, so a wipe cannot interleave
        // with a lazy load.
        @Override public synchronized void deleteModel() {
            DataManager.FILESYSTEM.nuke(AuthModel.AUTH_MODEL_DB_NAME);
            this.model = null;
        }

        @Override public void deleteModel(final AuthModelProviderCallback callback) {

            Runnable task = () -> {
                DataManager.FILESYSTEM.nuke(AuthModel.AUTH_MODEL_DB_NAME);
                this.model = null;
                if (callback != null)
                    callback.onSuccess(null);
            };
            executor.execute(task);
        }

        @Override public AuthModel getActiveModel() {
            return this.model;
        }

        // Unlike the no-argument overload, this loads from the store when the cache is empty.
        @Override public void getActiveModel(final AuthModelProviderCallback callback) {

            Runnable task = () -> {
                AuthModel model = getModelFromDb();
                if (callback != null)
                    callback.onSuccess(model);
            };
            executor.execute(task);
        }

        @Override public AuthModel fetchActiveModel() throws IllegalStateException {
            return getModelFromDb();
        }

        /**
         * Get auth model from database. If several models are stored, all but the last
         * are deleted before loading.
         *
         * @return {@link AuthModel} auth model
         */
        private synchronized AuthModel getModelFromDb() throws IllegalStateException {

            // The store is read only when nothing is cached; once set, the cache is returned even
            // if the store changes.
            if (this.model == null) {
                Collection<GridEntityDTO> authModels = DataManager.FILESYSTEM.select(AuthModel.AUTH_MODEL_DB_NAME);

                // With three stored records, entries 0 and 1 are deleted and the method calls
                // itself, then finds one record; which one survives depends on the order select
                // returns.
                if (authModels.size() > 1) {

                    Log.e(tag, "getModelFromDb: found multiple auth models, attempt to correct.");

                    List<GridEntityDTO> models = new ArrayList<>(authModels);
                    for (int i = 0; i < models.size() - 1; i++) {

                        AuthModel model = new AuthModel();
                        model.populateWithData(models.get(i));
                        DataManager.FILESYSTEM.delete(model);
                    }

                    return getModelFromDb();
                }

                // Zero records leave the model null; exactly one record becomes the cached model.
                for (GridEntityDTO entityDTO : authModels) {
                    this.model = new AuthModel();
                    this.model.populateWithData(entityDTO);
                }
            }
            return this.model;
        }

        /**
         * Deletes stored models other than the given one.
         */
        private void deleteOtherModels(AuthModel model) {

            Collection<GridEntityDTO> authModels = DataManager.FILESYSTEM.select(AuthModel.AUTH_MODEL_DB_NAME);

            for (GridEntityDTO entity : authModels) {

                if (!model.getUuid().equals(entity.getUuid())) {

                    AuthModel otherModel = new AuthModel();
                    otherModel.populateWithData(entity);
                    DataManager.FILESYSTEM.delete(otherModel);
                }
            }
        }

        // The cache takes the given model whatever the update returns.
        private void update(AuthModel model) {
            DataManager.FILESYSTEM.update(model);
            this.model = model;
        }

    }
}
