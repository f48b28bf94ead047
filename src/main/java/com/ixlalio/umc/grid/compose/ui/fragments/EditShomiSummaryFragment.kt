/*
 * Shows the summary-editing Compose screen: onCreate takes the grid from the host activity, then
 * onViewCreated seeds the activity-scoped view model from the navigation arguments and passes it,
 * the nav controller and the chat flag to EditShomiSummaryScreenContent.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.activities.ColigoShomiChatActivity
import com.ixlalio.umc.grid.compose.ui.screens.EditShomiSummaryScreenContent
import com.ixlalio.umc.grid.compose.viewmodel.EditShomiSummaryViewModel
import com.ixlalio.umc.swyx.activity.SwyxMainActivity

class EditShomiSummaryFragment : Fragment(R.layout.fragment_edit_shomi_summary) {

    lateinit var grid: Grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Flavor check: swyx builds take the grid from SwyxMainActivity
        if ("swyx".contains("swyx")) {
            grid = (activity as SwyxMainActivity).grid
        } else {
            // Any host that is not ColigoMainActivity is cast to ColigoShomiChatActivity.
            if (activity is ColigoMainActivity) {
                grid = (activity as ColigoMainActivity).grid
            } else {
                grid = (activity as ColigoShomiChatActivity).grid
            }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Activity-scoped, so the same instance outlives this fragment and is shared with the
        // activity's other fragments.
        val viewModel: EditShomiSummaryViewModel by activityViewModels()
        // A missing or null summary becomes an empty string, and a missing flag reads as false.
        val summary = arguments?.getString("summary") ?: ""
        val isFromShomiChat = arguments?.getBoolean("isFromShomiChat") ?: false
        // Runs on each view creation, so it overwrites any summary the view model already held.
        viewModel.summary.value = summary

        super.onViewCreated(view, savedInstanceState)

        val composeView = view.findViewById<ComposeView>(R.id.compose_view)
        composeView.setContent {
            EditShomiSummaryScreenContent(viewModel, findNavController(), isFromShomiChat)
        }
    }
}
