/*
 * Handles a security check result: on a compromised device it deletes the stored auth model, and
 * in every case it broadcasts SAFETY_CHECKED with EXTRA_SAFE set to the inverse of the result.
 */
package com.galvevik.vera.grid.application;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galvevik.vera.grid.auth.AuthModelProvider;
import com.galvevik.vera.grid.security.check.SecurityCheckCallback;

public class GridApplicationSafetyCheckCallback implements SecurityCheckCallback {

    private final String tag = GridApplicationSafetyCheckCallback.class.getSimpleName();
    private final Context ctx;

    public GridApplicationSafetyCheckCallback(Context context) {
        ctx = context;
    }

    @Override
    public void onCheck(boolean isCompromised) {

        Log.v(tag, "Compromised: " + isCompromised);

        if (isCompromised) {

            Log.e(tag, "Device is compromised. Performing safety wipe put.");
            // Uses the synchronous deleteModel, so the model is already gone from store and cache
            // before the broadcast below is sent.
            AuthModelProvider.INSTANCE.deleteModel();
        }

        Intent intent = new Intent(GridApplicationSafetyCheck.ACTION);
        intent.putExtra(GridApplicationSafetyCheck.EXTRA_SAFE, !isCompromised);
        ctx.sendBroadcast(intent);
    }
}
