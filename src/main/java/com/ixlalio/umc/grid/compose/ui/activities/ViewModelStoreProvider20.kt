/*
 * Implements the function type, so an instance can stand in for a lambda returning the store.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Supplies the activity's [ViewModelStore].
 **/
public class ViewModelStoreProvider20(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        // Fetched on every call rather than cached in this object.
        return activity.viewModelStore
    }
}
