/*
 * Returns creation extras from the optional producer, falling back to the activity's default
 * extras when the producer is null.
 */
package com.ixlalio.umc.swyx.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class SwyxLoginActivityViewModelExtrasSecond(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        val producer = extrasProducer
        return producer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
