/*
 * Returns the fragment it was built with, on every call.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.fragment.app.Fragment

class ColigoSettingsForwardingFragmentOwner(
    private val fragment: Fragment
) : () -> Fragment {
    override fun invoke() = fragment
}
