package com.ixlalio.umc.swyx.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProvider(private val extrasProducer: Function0<CreationExtras?>?, private val fragment: Fragment) : Function0<CreationExtras> {
    // Falls back to the activity's default extras when there is no producer or it yields null.
    override fun invoke(): CreationExtras {
        var extras: CreationExtras? = this.extrasProducer?.invoke()
        if (extras == null) {
            extras = this.fragment.requireActivity().defaultViewModelCreationExtras
        }

        // Never null here: requireActivity throws when the fragment has no activity instead of
        // yielding null.
        return extras
    }
}
