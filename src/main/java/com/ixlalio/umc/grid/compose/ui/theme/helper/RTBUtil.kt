/*
 * Reads and writes two synchronous DataStoreManager preferences: an account id and a flag for
 * whether the user enabled it.
 */
package com.ixlalio.umc.grid.compose.ui.theme.helper

import com.galvevik.vera.utils.common.preferences.DataStoreManager

object RTBUtil {

    private const val KEY_RTB_ACCOUNT_ID = "rtbAccountId"
    private const val RTB_ENABLED_KEY = "rtbEnabled"


    fun getRTBAccountId():Int?{
        // Passes 0 as the default for an id that is not stored.
        return DataStoreManager.getIntSync(KEY_RTB_ACCOUNT_ID,0)
    }

    fun setRTBAccountId(accountId:Int){
        return DataStoreManager.putIntSync(KEY_RTB_ACCOUNT_ID,accountId)
    }

    fun isRTBEnabledByUser(): Boolean {
        // Reads as disabled until a value is stored.
        return DataStoreManager.getBooleanSync(key = RTB_ENABLED_KEY, default = false)
    }

    fun setRTBEnabledByUser(enabled:Boolean){
        DataStoreManager.putBooleanSync(key = RTB_ENABLED_KEY, enabled)
    }

}
