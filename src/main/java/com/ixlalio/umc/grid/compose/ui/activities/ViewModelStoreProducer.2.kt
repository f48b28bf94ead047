/*
 * A lambda that returns the activity's ViewModelStore, read when it is invoked rather than when it
 * is created.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private val ComponentActivity.viewModelStoreProducer: () -> ViewModelStore
    get() = { viewModelStore }
