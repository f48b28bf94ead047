/*
 * Implements the function type, so an instance can be passed wherever a lambda producing a factory
 * is expected.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Supplies the activity's default [ViewModelProvider.Factory].
 */
public class ViewModelFactoryProvider13(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
  /**
   * The property is read on each call, not captured at construction.
   */
  override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
