/*
 * Builds a lazy CreationExtras provider that uses the given producer if there is one, otherwise
 * the activity's default creation extras.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private fun ComponentActivity.viewModelExtrasProducer(
    extrasProducer: (() -> CreationExtras)?,
): () -> CreationExtras = {
    extrasProducer?.invoke()
        ?: defaultViewModelCreationExtras
}
