/*
 * Returns tenant info, served from TenantDataCache when an entry exists and otherwise fetched
 * through RestConnector and then cached. A null cache makes both getTenant and clearTenantCache
 * throw a NullPointerException through !!. Once an entry is cached, later calls never reach the
 * network until clearTenantCache empties it.
 */
package com.galvevik.vera.swyx.repository.login

import android.util.Log
import com.galvevik.vera.swyx.connectivity.RestConnector
import com.galvevik.vera.swyx.entity.model.TenantInfo
import com.galvevik.vera.swyx.exception.DomainException
import com.galvevik.vera.swyx.exception.TenantNotFoundException
import com.galvevik.vera.swyx.repository.datastorage.TenantDataCache

class TenantRepository(
    val restService: RestConnector,
    private val tenantDataCache: TenantDataCache?
) {
    private val TAG = "TenantRepository"


    @Throws(DomainException::class)
    suspend fun getTenant(username: String): TenantInfo {
        Log.d(TAG, "Connectivity: getTenant - $username")
        // The cached entry is returned whatever username is passed.
        val tenantCachedData = tenantDataCache!!.getTenantData()
        val tenant = if(tenantCachedData != null){
             tenantCachedData
        }else{
            val fetchedTenant = try {
                // The fetch passes the wildcard "*", not the username, which is used here only for
                // logging.
                restService.getTenantInfo("*")
            } catch (e: Exception) {
                // Any fetch failure is logged and rethrown.
                Log.e(TAG, "Unable to get tenant data: ", e)
                throw e
            }
            // only freshly fetched data is written to the cache; a failed response has no body
            tenantDataCache.cacheTenantData(fetchedTenant ?: throw TenantNotFoundException())
            // The elvis throw above has already smart-cast this to a non-null TenantInfo.
            fetchedTenant
        }
        Log.d(TAG, "Connectivity: getTenant => tenant: ${tenant}")
        return tenant
    }

    fun clearTenantCache() {
        tenantDataCache!!.clear()
    }
}
