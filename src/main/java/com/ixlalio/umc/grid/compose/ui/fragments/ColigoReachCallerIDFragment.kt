/*
 * Shows the reach manager's caller IDs, filtered by the search query, under a default entry and a
 * hidden entry, and marks the current override. onStart reads the caller IDs and overrides on the
 * IO dispatcher and publishes them to snapshot state on the main thread, which recomposes the
 * screen. setCallerID and unsetCallerID each change the override through the reach manager and
 * then navigate back.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.reach.ReachCallerID
import com.galvevik.vera.grid.reach.ReachOverridesModel
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The caller ID for the next call, chosen from the dialpad, contact details or the assistant's
 * details. The choice is only set as the reach override; the stored default comes back after the
 * call.
 */
class ColigoReachCallerIDFragment : Fragment(R.layout.fragment_settings_coligo) {

    lateinit var grid: Grid

    /**
     * Replaced as a whole in onStart, so every row that reads it recomposes together.
     */
    private val selected = mutableStateOf(ReachOverridesModel())
    private val callerIDs = mutableStateListOf<ReachCallerID>()
    private val query = mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = (activity as ColigoMainActivity).grid
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            val context = LocalContext.current
            // An empty query keeps every caller ID. Otherwise isMatchWithQuery decides using the
            // current context. The list is typed as Any?, so the key lambda casts items back.
            val filtered: List<Any?> = callerIDs.filter { query.value.isEmpty() || it.isMatchWithQuery(query.value, context) }
            val itemContent = ItemsIndexedItemContent(filtered, this, selected)
            // The default row is marked only when the override id is empty and the hidden flag is
            // off. The hidden row is marked by the hidden flag alone.
            CallerIdScreen(
                navController = findNavController(),
                query = query.value,
                onQueryChanged = { query.value = it },
                clearQueryModifier = ClearQueryModifier(true, null, null) { query.value = it }.invoke(Modifier),
                defaultRow = {
                    CallerIdRow(
                        stringResource(R.string.swyx_presence_default),
                        selected.value.callerIdOverride.isEmpty() && !selected.value.callerIdSuppressedOverride,
                        UnsetCallerIdModifier(true, null, null, this).invoke(Modifier),
                    )
                },
                hiddenRow = { CallerID(selected.value.callerIdOverride, true, selected.value.callerIdSuppressedOverride) },
            ) {
                // Keys join position and caller ID, e.g. index 2 with id "100" gives "2:100", so
                // repeated ids still get distinct keys.
                items(
                    count = filtered.size,
                    key = ItemsIndexedKey({ index, item -> "$index:${(item as ReachCallerID).callerID}" }, filtered),
                    contentType = ItemsIndexedContentType(filtered),
                ) { index ->
                    with(itemContent) { invoke(index) }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        (activity as ColigoMainActivity).hideBottomNavigation()
        // Reach manager reads run on IO and the state is written only on Main. The launch is tied
        // to the view's lifecycle, so leaving the screen cancels it.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // A null caller ID collection becomes an empty list, and null overrides become a fresh
            // model.
            val ids = grid.reachManager.callerIDs?.toList().orEmpty()
            val overrides = grid.reachManager.overrides ?: ReachOverridesModel()
            withContext(Dispatchers.Main) {
                callerIDs.clear()
                callerIDs.addAll(ids)
                selected.value = overrides
            }
        }
    }

    /** A caller ID entry; a tap uses it for the next call and goes back. */
    @Composable
    fun CallerID(callerID: String, hidden: Boolean, isSelected: Boolean) {
        CallerIdRow(
            if (hidden) stringResource(R.string.hidden) else callerID,
            isSelected,
            NoRippleClickableModifier(true, null, null, this, callerID, hidden).invoke(Modifier),
        )
    }

    /**
     * The override is set before the screen pops, so the previous screen sees it on return.
     */
    fun setCallerID(callerID: String, hidden: Boolean) {
        grid.reachManager.setCallerIdOverride(callerID, hidden)
        findNavController().navigateUp()
    }

    fun unsetCallerID() {
        // Clears any override, which leaves the default caller ID for the next call.
        grid.reachManager.unsetCallerIdOverride()
        findNavController().navigateUp()
    }
}
