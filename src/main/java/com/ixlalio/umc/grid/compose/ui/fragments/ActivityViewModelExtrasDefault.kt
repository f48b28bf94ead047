/*
 * Supplies ViewModel creation extras for a fragment's activity-scoped models.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment

internal class ActivityViewModelExtrasDefault(private val extrasProducer : (() -> androidx.lifecycle.viewmodel.CreationExtras)?, private val fragment : Fragment) : () -> androidx.lifecycle.viewmodel.CreationExtras {
  
  /**
   * A null producer uses the activity's default extras; requireActivity throws when the fragment
   * is not attached.
   */
  override fun invoke() : androidx.lifecycle.viewmodel.CreationExtras = extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
}
