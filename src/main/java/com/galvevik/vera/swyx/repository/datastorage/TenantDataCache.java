/*
 * Keeps one TenantInfo as a JSON string in private shared preferences under a single key.
 * cacheTenantData serializes it with Gson, getTenantData deserializes it, and clear removes the
 * key.
 */
package com.galvevik.vera.swyx.repository.datastorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galvevik.vera.swyx.entity.model.TenantInfo;
import com.google.gson.Gson;

public class TenantDataCache {

    public static final String TENANT_DATA_KEY  = "tenant_data_key";
    private final SharedPreferences preferences;
    private final String TAG = TenantDataCache.class.getSimpleName();

    public TenantDataCache(Context context) {
        this.preferences = context.getSharedPreferences("com.ixlalio.umca.swyx.ACCOUNT", Context.MODE_PRIVATE);
    }

    public TenantInfo getTenantData() {

        // The null default marks a cache miss, which is logged and returned as null.
        String json = preferences.getString(TENANT_DATA_KEY, null);
        Log.d(TAG, "Connectivity: getTenantData: cacheHit - " + (json != null));
        if (json != null) {
            return new Gson().fromJson(json, TenantInfo.class);
        }
        return null;
    }

    public synchronized void cacheTenantData(TenantInfo tenantInfo) {

        String tenantDataJson = new Gson().toJson(tenantInfo);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getTenantData already sees the new JSON.
        preferences.edit().putString(TENANT_DATA_KEY, tenantDataJson).apply();
    }

    public synchronized void clear() {

        preferences.edit().remove(TENANT_DATA_KEY).apply();
    }
}
