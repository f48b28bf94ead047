/*
 * Returns the producer's creation extras when invoked, or the activity's default extras when the
 * producer is null or yields nothing.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ColigoMessagesActivityCreationExtrasAlt(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke()
            ?: activity.defaultViewModelCreationExtras

}
