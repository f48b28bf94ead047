/*
 * Provides a device identifier that is a random UUID, created on first request and kept in
 * encrypted preferences. The same value is returned on every later call until
 * clearUniqueIdentifier removes it.
 */
package com.galvevik.vera.grid.helper;

import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.utils.common.preferences.DataStoreManager;

import java.util.UUID;

public class UUIDHelper {

    private static final String KEY = "KEY_IDENTIFIER_DEVICE";
    public static final String TAG = "UUIDHelper";

    public static String getUniqueIdentifier() {
        String identifier = DataStoreManager.getEncryptedStringSync(KEY, "");
        // Both a missing entry and an empty stored value lead to generating and storing a fresh
        // UUID.
        if (TextUtils.isEmpty(identifier)) {
            identifier = UUID.randomUUID().toString();
            DataStoreManager.putEncryptedStringSync(KEY, identifier);
            Log.i(TAG,"Device ID (new): "+ identifier);

        } else {
            Log.i(TAG,"Device ID (existing): "+ identifier);
        }
        return identifier;
    }

    public static void clearUniqueIdentifier() {
        Log.i(TAG,"Device ID (cleared)");
        // After removal, the next getUniqueIdentifier call generates and stores a new, different
        // identifier.
        DataStoreManager.remove(KEY);
    }

}
