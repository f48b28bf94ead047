package com.ixlalio.umc.grid.compose.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Supplies the extras from [extrasProducer], or the activity's default creation extras when
 * there is no producer or it yields none.
 */
public class ViewModelExtrasProvider18(private val extrasProducer: (() -> CreationExtras?)?, private val activity: ComponentActivity) : () -> CreationExtras {

    override fun invoke(): CreationExtras {
        // The producer, if given, is invoked again on every call; its result is never cached.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
