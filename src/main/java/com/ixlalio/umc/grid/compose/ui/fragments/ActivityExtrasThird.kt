/*
 * Supplies CreationExtras from the producer, or else from the host activity's defaults.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

@Suppress("UNCHECKED_CAST")
class ActivityExtrasThird(private val extrasProducer:(() -> CreationExtras?)?, private val fragment:Fragment):() -> CreationExtras{

    override fun invoke(): CreationExtras {
        // A null producer or a null result falls back to the activity; requireActivity throws when
        // the fragment is detached.
        return extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }

}
