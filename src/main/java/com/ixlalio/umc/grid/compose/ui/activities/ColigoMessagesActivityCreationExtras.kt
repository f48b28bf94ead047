/*
 * Returns ViewModel creation extras when invoked, using the caller's producer if one is given and
 * otherwise the activity's default extras.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ColigoMessagesActivityCreationExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke()
            ?: activity.defaultViewModelCreationExtras

}
