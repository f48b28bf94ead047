/*
 * A lambda that returns the activity's default ViewModel factory, read anew each time it is
 * invoked.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private val ComponentActivity.viewModelFactoryProducer: () -> ViewModelProvider.Factory
    get() = { defaultViewModelProviderFactory }
