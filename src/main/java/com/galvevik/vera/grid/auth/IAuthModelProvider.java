package com.galvevik.vera.grid.auth;

/**
 * Methods that take a callback run on the provider's executor, and so does addModel without one.
 * The other methods without a callback run on the calling thread.
 */
public interface IAuthModelProvider {

    /**
     * Add auth model
     */
    void addModel(final AuthModel model);

    /**
     * Add auth model
     */
    void addModel(final AuthModel model, AuthModelProviderCallback callback);

    /**
     * update auth model
     */
    AuthModel updateModel(final AuthModel model);

    /**
     * update auth model
     */
    void updateModel(final AuthModel model, AuthModelProviderCallback callback);

    /**
     * delete auth model
     */
    void deleteModel();

    /**
     * delete auth model
     */
    void deleteModel(AuthModelProviderCallback callback);

    /**
     * Get active auth model.
     */
    AuthModel getActiveModel();

    /**
     * Get active auth model.
     */
    void getActiveModel(AuthModelProviderCallback callback);

    /**
     * Reads from storage when nothing is cached, blocking the caller.
     */
    AuthModel fetchActiveModel() throws IllegalStateException;

}
