/*
 * Implements the function type, so an instance can stand in for a lambda returning the store.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Supplies the activity's [ViewModelStore].
 */
public class ViewModelStoreProvider11(private val activity: ComponentActivity) : () -> ViewModelStore {
  /**
   * Fetched on every call rather than cached here.
   */
  override fun invoke(): ViewModelStore = activity.viewModelStore
}
