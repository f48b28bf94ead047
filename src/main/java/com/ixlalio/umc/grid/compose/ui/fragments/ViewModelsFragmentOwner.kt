/*
 * Wraps a fragment as a zero-argument function that returns that same instance on every call.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment

@Suppress("UNCHECKED_CAST")
class ViewModelsFragmentOwner(private val fragment:Fragment):() -> Fragment{
    override fun invoke(): Fragment {
        return fragment
    }

}
