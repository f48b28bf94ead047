/*
 * Keeps the one cached SettingsState and mirrors it into the FILESYSTEM DataManager store. Insert,
 * update, replace, delete and the callback form of getSettings run as tasks on one shared
 * executor. They report through SettingsStateProviderCallback, and a write changes the cache only
 * after its store call succeeds. initialize runs on the caller's thread, loads the stored rows
 * once and deletes duplicates. The no-argument getSettings reads the cache directly.
 */
package com.galvevik.vera.grid.settings;

import android.content.Context;
import android.util.Log;

import com.galvevik.vera.grid.concurrency.TaskExecutor;
import com.galvevik.vera.grid.database.DataManager;
import com.galvevik.vera.grid.database.GridEntityDTO;

import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public enum SettingsStateProvider implements ISettingsStateProvider {

    INSTANCE {

        // initialized ends every later initialize call once a load has finished. initializing
        // marks a load in progress and is cleared in a finally block.
        private final AtomicBoolean initialized = new AtomicBoolean();
        private final AtomicBoolean initializing = new AtomicBoolean();
        private final AtomicReference<SettingsState> settingsState = new AtomicReference<>();
        // All asynchronous work of this provider goes through this one executor.
        private final Executor executor = TaskExecutor.getNewInstance(1);
        private final String TAG = SettingsStateProvider.class.getSimpleName();

        @Override
        public void insertSettings(
                final SettingsState settingsState, final SettingsStateProviderCallback callback) {
            executor.execute(() -> {
                // A return of 0 from the store counts as failure, and the cache then keeps its
                // previous value.
                if (DataManager.FILESYSTEM.insert(settingsState) == 0) {
                    if (callback != null) {
                        callback.onError();
                    }
                } else {
                    this.settingsState.set(settingsState);
                    if (callback != null) {
                        callback.onSuccess(settingsState);
                    }
                }
            });
        }

        @Override
        public void updateSettings(
                final SettingsState settingsState, final SettingsStateProviderCallback callback) {
            executor.execute(() -> {
                if (DataManager.FILESYSTEM.update(settingsState) == 0) {
                    if (callback != null) {
                        callback.onError();
                    }
                } else {
                    this.settingsState.set(settingsState);
                    if (callback != null) {
                        callback.onSuccess(settingsState);
                    }
                }
            });
        }

        @Override
        public void replaceSettings(
                final SettingsState settingsState, final SettingsStateProviderCallback callback) {
            executor.execute(() -> {
                try {
                    // Deletes every stored settings row before inserting, so the store ends with
                    // only the new row. Each DTO is wrapped in a SettingsState because delete
                    // takes the model.
                    final Collection<GridEntityDTO> oldSettings =
                            DataManager.FILESYSTEM.select(SettingsState.SETTINGS_DB_NAME);
                    for (GridEntityDTO settings : oldSettings) {
                        final SettingsState oldSettingsState = new SettingsState();
                        oldSettingsState.populateWithData(settings);
                        DataManager.FILESYSTEM.delete(oldSettingsState);
                    }

                    if (DataManager.FILESYSTEM.insert(settingsState) == 0) {
                        if (callback != null) {
                            callback.onError();
                        }
                    } else {
                        this.settingsState.set(settingsState);
                        if (callback != null) {
                            callback.onSuccess(settingsState);
                        }
                    }
                } catch (Throwable t) {
                    // Any exception while selecting, deleting or inserting is logged and reported
                    // as an error, and the cache is left unchanged.
                    Log.e(TAG, "replaceSettings() failed", t);
                    if (callback != null) {
                        callback.onError();
                    }
                }
            });
        }

        @Override
        public void deleteSettings(final SettingsStateProviderCallback callback) {
            executor.execute(() -> {
                // Removes every stored settings row, then clears the cache and reports success
                // with a null state.
                final Collection<GridEntityDTO> oldSettings =
                        DataManager.FILESYSTEM.select(SettingsState.SETTINGS_DB_NAME);
                for (GridEntityDTO settings : oldSettings) {
                    final SettingsState oldSettingsState = new SettingsState();
                    oldSettingsState.populateWithData(settings);
                    DataManager.FILESYSTEM.delete(oldSettingsState);
                }

                this.settingsState.set(null);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            });
        }

        @Override
        public void getSettings(final SettingsStateProviderCallback callback) {
            executor.execute(() -> {
                // Without a callback the task does nothing. With one, an empty cache is reported
                // through onError.
                if (callback != null) {
                    SettingsState currentSettings;
                    if ((currentSettings = this.settingsState.get()) != null) {
                        callback.onSuccess(currentSettings);
                    } else {
                        callback.onError();
                    }
                }
            });
        }

        @Override
        public SettingsState getSettings() {
            // Returns null before initialize or after deleteSettings.
            return this.settingsState.get();
        }

        @Override
        public synchronized void initialize(Context applicationContext) throws IllegalStateException {
            // Once loaded, later calls return at once, so a second call cannot reload over the
            // cached state.
            if (initialized.get()) {
                return;
            }

            if (initializing.get()) {
                return;
            }

            initializing.set(true);

            try {
                // A write that finished earlier has already filled the cache, and then the store
                // is not read.
                if (settingsState.get() == null) {
                    final Collection<GridEntityDTO> settings =
                            DataManager.FILESYSTEM.select(SettingsState.SETTINGS_DB_NAME);
                    final SettingsState currState = new SettingsState();
                    // With several rows, the first in the collection's iteration order becomes the
                    // state and each other row is deleted, so three rows leave one.
                    if (settings.size() > 1) {
                        Log.e(TAG, "initialize(): duplicate settings rows found: " + settings.size() + ". Cleaning extras.");
                        // populate first, delete the rest;
                        boolean first = true;
                        // The loop variable shadows the settingsState field; the field is used
                        // again only after the loop.
                        for (GridEntityDTO settingsState : settings) {
                            final SettingsState oldSettings = new SettingsState();
                            oldSettings.populateWithData(settingsState);
                            if (first) {
                                currState.populateWithData(settingsState);
                                first = false;
                            } else {
                                DataManager.FILESYSTEM.delete(oldSettings);
                            }
                        }
                    } else if (settings.size() == 1) {
                        for (GridEntityDTO settingsState : settings) {
                            currState.populateWithData(settingsState);
                        }
                    }

                    // With no stored rows this caches an empty SettingsState, not null.
                    settingsState.set(currState);
                }

                // Set only when no exception occurred, so a failed load can be retried;
                // initializing is reset either way.
                initialized.set(true);
            } finally {
                initializing.set(false);
            }
        }
    }
}
