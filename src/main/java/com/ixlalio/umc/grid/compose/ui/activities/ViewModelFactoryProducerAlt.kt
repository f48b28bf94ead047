/*
 * The same lazy default-factory lambda; the getter builds a new lambda on every property access.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private val ComponentActivity.viewModelFactoryProducerAlt: () -> ViewModelProvider.Factory
    get() = { defaultViewModelProviderFactory }
