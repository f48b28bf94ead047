/*
 * Supplies view-model creation extras for a fragment, preferring the caller's producer over the
 * host activity's defaults.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ColigoSettingsFragmentActivityExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    /**
     * requireActivity throws when the fragment is detached, so call only while attached.
     */
    override fun invoke() = extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
}
