/*
 * Suspending wrapper that delegates the grid database reset to LogoutUtils.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.ixlalio.umc.swyx.utils.LogoutUtils

suspend fun resetGridDatabaseOnCreate() {
    LogoutUtils.resetGridDatabase()
}
