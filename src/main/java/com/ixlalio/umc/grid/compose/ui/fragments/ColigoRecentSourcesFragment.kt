/*
 * Shows the recent-sources Compose screen inside this fragment's XML layout. It passes that screen
 * the fragment-scoped view model and the nav controller, and hides the host activity's bottom
 * navigation each time the fragment starts.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.screens.recents.RecentSourcesContent
import com.ixlalio.umc.grid.compose.viewmodel.RecentViewModel

class ColigoRecentSourcesFragment : Fragment(R.layout.fragment_contacts_coligo) {

    private val viewModel by viewModels<RecentViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val composeView = view.findViewById<ComposeView>(R.id.compose_view)
        composeView.setContent {
            RecentSourcesContent(
                viewModel,
                findNavController()
            )
        }
    }

    /**
     * Runs on every start, so the bar is hidden again after the user returns to this screen. The
     * cast requires the host to be ColigoMainActivity.
     */
    override fun onStart() {
        super.onStart()
        (activity as ColigoMainActivity).hideBottomNavigation()
    }
}
