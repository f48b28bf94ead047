/*
 * Shows one call's details by copying string navigation arguments into a CallDetailsViewModel and
 * rendering CallDetailsScreenContent inside a ComposeView. onCreate takes the grid from the host
 * activity, so the host must be a SwyxMainActivity or the cast throws. onViewCreated fills the
 * view model before it sets the Compose content, so the first composition already sees the copied
 * values. onStart hides the host's bottom navigation each time the fragment becomes visible.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.screens.CallDetailsScreenContent
import com.ixlalio.umc.grid.compose.viewmodel.CallDetailsViewModel
import com.ixlalio.umc.swyx.activity.SwyxMainActivity

class CallDetailsFragment : Fragment(R.layout.fragment_call_details) {
    /**
     * Set in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var grid: Grid

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Always true in this build, so the Swyx host activity is used
        grid = if ("swyx".contains("swyx")) {
            (activity as SwyxMainActivity).grid
        } else {
            (activity as ColigoMainActivity).grid
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This view model is scoped to the fragment and created lazily on first access.
        val model: CallDetailsViewModel by viewModels()
        super.onViewCreated(view, savedInstanceState)
        getCallDetails(model, view.context)
        // compose_view must exist in fragment_call_details, or findViewById returns null and the
        // setContent call throws.
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            CallDetailsScreenContent(
                viewModel = model,
                navController = findNavController(),
            )
        }
    }

    override fun onStart() {
        super.onStart()

        // Always true in this build, so the Swyx host activity is used
        if ("swyx".contains("swyx")) {
            (activity as SwyxMainActivity).hideBottomNavigation()
        } else {
            (activity as ColigoMainActivity).hideBottomNavigation()
        }
    }

    /**
     * Copies each argument key into the view model property of the same name. A missing key or a
     * null arguments bundle gives an empty string, so with no "duration" argument, duration
     * becomes "".
     */
    fun getCallDetails(viewModel: CallDetailsViewModel, context: Context) {
        viewModel.from = arguments?.getString("from") ?: ""
        viewModel.fromNumber = arguments?.getString("fromNumber") ?: ""
        viewModel.to = arguments?.getString("to") ?: ""
        viewModel.toNumber = arguments?.getString("toNumber") ?: ""
        viewModel.connectedParty = arguments?.getString("connectedParty") ?: ""
        viewModel.date = arguments?.getString("date") ?: ""
        viewModel.startTime = arguments?.getString("startTime") ?: ""
        viewModel.endTime = arguments?.getString("endTime") ?: ""
        viewModel.direction = arguments?.getString("direction") ?: ""
        viewModel.state = arguments?.getString("state") ?: ""
        viewModel.forwardedTo = arguments?.getString("forwardedTo") ?: ""
        viewModel.queueOrGroup = arguments?.getString("queueOrGroup") ?: ""
        viewModel.duration = arguments?.getString("duration") ?: ""
    }
}
