package com.ixlalio.umc.grid.compose.ui.screens.profile

import kotlinx.coroutines.CoroutineScope

// Launched when a queue logout fails; it does nothing.
internal class LogoutErrorLaunchBlock : suspend (CoroutineScope) -> Unit {
    /**
     * Completes at once without suspending and never uses the given scope.
     */
    override suspend fun invoke(scope: CoroutineScope) {
    }

}
