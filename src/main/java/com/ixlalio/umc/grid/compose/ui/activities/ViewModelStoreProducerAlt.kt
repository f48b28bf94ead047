/*
 * Another lazy ViewModelStore lambda; each property read creates a fresh lambda.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private val ComponentActivity.viewModelStoreProducerAlt: () -> ViewModelStore
    get() = { viewModelStore }
