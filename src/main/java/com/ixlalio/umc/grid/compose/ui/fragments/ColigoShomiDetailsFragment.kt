/*
 * Shows the assistant as a contact: call and message buttons, a checkbox filter and a list of its
 * items, each drawn by ShomiContactItemContent. The items, filter and permissions come from flows
 * in the activity-scoped DataViewModel, collected as Compose state so the list recomposes when
 * they change; the checkbox writes back through setShomiDetailsFilter.
 * navigateToTranscriptionFragment opens a transcription by id. The media player view model is
 * stopped whenever the fragment stops.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.ixlalio.umc.calls.CallsUtils
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.components.NavigationAppBar
import com.ixlalio.umc.grid.compose.ui.components.rememberStatusBarTopPadding
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.DataViewModel
import com.ixlalio.umc.media_player.MediaPlayerViewModel
import com.ixlalio.umc.utils.NavigateTo

/**
 * The AI assistant as a contact: call it, chat with it, and the calls it analysed, each opening
 * its summary.
 */
class ColigoShomiDetailsFragment : Fragment(R.layout.fragment_compose_view) {

    /**
     * Activity-scoped player; it is internal so code given this fragment can reach it, and it is
     * stopped in onStop.
     */
    internal val mediaViewModel: MediaPlayerViewModel by activityViewModels()
    private val dataViewModel: DataViewModel by activityViewModels()

    /**
     * Public so that item content, which receives this fragment and the nav controller, can open
     * the transcription for an item id.
     */
    fun navigateToTranscriptionFragment(id: String, navController: NavController) {
        navController.navigate(ColigoShomiDetailsFragmentDirections.actionFragmentShomiDetailsToFragmentTranscription(id))
    }

    override fun onStart() {
        super.onStart()
        (activity as ColigoMainActivity).hideBottomNavigation()
    }

    override fun onStop() {
        super.onStop()
        // Stops playback once the screen is no longer visible, for example after navigating away.
        mediaViewModel.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            val context = LocalContext.current
            val composeView = LocalView.current
            val navController = findNavController()
            val items by dataViewModel.shomiFilteredItemsFlow.collectAsState()
            val onlyAnalysed by dataViewModel.shomiDetailsFilter.collectAsState()
            // Kept as a State rather than delegated, so the holder itself is passed to the item
            // content.
            val shomiPermissions = dataViewModel.shomiPermissionsFlow.collectAsState()
            // Read on each composition; a null contact or an empty extension hides the call
            // button.
            val shomiNumber = dataViewModel.getShomiContact()?.extension
            AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
                val brandColor = AppTheme.colors.brand.color600.value.toColor()
                Scaffold(
                    backgroundColor = AppTheme.colors.surface.base.value.toColor(),
                    topBar = {
                        Column(modifier = Modifier.padding(top = rememberStatusBarTopPadding())) {
                            NavigationAppBar(
                                title = stringResource(R.string.shomi),
                                navigationIcon = {
                                    IconButton(onClick = { navController.navigateUp() }) {
                                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.content_description_back),
                                            tint = AppTheme.colors.neutral.color900.value.toColor())
                                    }
                                },
                            )
                        }
                    },
                ) { innerPadding ->
                    LazyColumn(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                        item {
                            Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                if (!shomiNumber.isNullOrEmpty()) {
                                    // Starts the call through the compose view, using the
                                    // assistant's extension.
                                    TextButton(onClick = { CallsUtils.executeCallAction(composeView, shomiNumber) }) {
                                        Text(stringResource(R.string.coligo_call), color = brandColor)
                                    }
                                }
                                TextButton(onClick = { NavigateTo.shomiChatActivity(context, null) }) {
                                    Text(stringResource(R.string.coligo_message), color = brandColor)
                                }
                            }
                            // The checkbox shows the stored filter value, and each toggle is
                            // written back to the view model rather than held here.
                            FilterPopupCheckboxRow(stringResource(R.string.coligo_show_shomi_calls), onlyAnalysed, true) {
                                dataViewModel.setShomiDetailsFilter(it)
                            }
                            // The empty-state text sits in the header item, below the filter, and
                            // appears only when the list has no entries.
                            if (items.isEmpty()) {
                                Text(stringResource(R.string.coligo_no_recents), modifier = Modifier.padding(16.dp),
                                    color = AppTheme.colors.neutral.color600.value.toColor(), style = MaterialTheme.typography.body1)
                            }
                        }
                        // Built each time this content block runs and reused for every row in the
                        // list.
                        val itemContent = ShomiContactItemContent(items, this@ColigoShomiDetailsFragment, navController, shomiPermissions)
                        // Each row is keyed by its item's stableKey, so it keeps its state when
                        // the list changes. Content type is the item's class name, so rows of the
                        // same class reuse each other's compositions.
                        items(
                            count = items.size,
                            key = { index -> items[index].stableKey },
                            contentType = ShomiContactItemsContentType({ item -> item::class.simpleName }, items),
                        ) { index -> itemContent(this, index) }
                    }
                }
            }
        }
    }
}
