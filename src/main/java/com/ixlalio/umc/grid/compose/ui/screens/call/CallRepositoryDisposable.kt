/*
 * When the effect is disposed, asks the call repository to disconnect its service if it chooses
 * to.
 */
package com.ixlalio.umc.grid.compose.ui.screens.call

import androidx.compose.runtime.DisposableEffectResult
import com.ixlalio.umc.telecom_stable.TCallRepo

class CallRepositoryDisposable(private val callRepository: TCallRepo) : DisposableEffectResult {

    override fun dispose() {
        callRepository.maybeDisconnectService()
    }

}
