/*
 * Lists the reach caller IDs so the user can pick a default, with a text filter, a default row
 * that clears the override and a hidden row that suppresses the number. onStart subscribes to
 * reach updates and calls refresh, which loads the IDs and current overrides off the main thread
 * into the Compose state the content reads; onStop unsubscribes. Taps go through setCallerID or
 * unsetCallerID, which change the reach override, the stored copy and selected together.
 * onUpdateOverrides keeps selected in step with overrides the reach manager reports.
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
import com.galvevik.vera.grid.reach.ReachStatusUpdateListener
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The user's default caller ID (profile and settings). The choice is set as the reach override and
 * stored under reach_caller_id_key, from where it is restored after calls that used another one.
 */
class ColigoSettingsCallerIDFragment : Fragment(R.layout.fragment_settings_coligo), ReachStatusUpdateListener {

    /**
     * Taken from the host ColigoMainActivity in onCreate, before onStart uses it; the cast fails
     * under any other activity.
     */
    lateinit var grid: Grid

    /**
     * The override shown as chosen: an empty callerIdOverride with callerIdSuppressedOverride
     * false marks the default row.
     */
    private val selected = mutableStateOf(ReachOverridesModel())
    /**
     * Changed only by refresh, on the main thread, and always cleared and refilled whole, so IDs
     * that are gone disappear.
     */
    private val callerIDs = mutableStateListOf<ReachCallerID>()
    /**
     * Filter text; empty shows every entry.
     */
    private val query = mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = (activity as ColigoMainActivity).grid
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            val context = LocalContext.current
            // Recomputed on each recomposition from the current list and query, so typing or a
            // refresh narrows the list without extra state; an empty query lets every entry
            // through.
            val filtered = callerIDs.filter { query.value.isEmpty() || it.isMatchWithQuery(query.value, context) }
            CallerIdScreen(
                navController = findNavController(),
                query = query.value,
                onQueryChanged = { query.value = it },
                clearQueryModifier = CallerIdQueryClearClickableModifier(true, null, null) { query.value = it }(Modifier),
                defaultRow = {
                    CallerIdRow(
                        stringResource(R.string.swyx_presence_default),
                        selected.value.callerIdOverride.isEmpty() && !selected.value.callerIdSuppressedOverride,
                        CallerIdUnsetClickableModifier(true, null, null, this)(Modifier),
                    )
                },
                hiddenRow = { CallerID(selected.value.callerIdOverride, true, selected.value.callerIdSuppressedOverride) },
            ) {
                // The key joins position and number, e.g. "2:100", so it stays unique even if the
                // same callerID appears twice.
                items(
                    count = filtered.size,
                    key = CallerIdItemKeyFunction({ index, item -> "$index:${item.callerID}" }, filtered),
                    contentType = CallerIdItemTypeFunction(filtered),
                ) { index ->
                    CallerIdItemContent(filtered, this@ColigoSettingsCallerIDFragment, selected)(this, index)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        (activity as ColigoMainActivity).hideBottomNavigation()
        // Paired with unsubscribe in onStop, so callbacks arrive only while the fragment is
        // started.
        grid.reachManager.subscribe(this)
        refresh()
    }

    override fun onStop() {
        super.onStop()
        grid.reachManager.unsubscribe(this)
    }

    /**
     * Reads on Dispatchers.IO and writes the state on Dispatchers.Main; it runs in the view
     * lifecycle scope, so it is cancelled with the view. A null callerIDs becomes an empty list
     * and null overrides become the default model.
     */
    private fun refresh() {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val ids = grid.reachManager.callerIDs?.toList().orEmpty()
            val overrides = grid.reachManager.overrides ?: ReachOverridesModel()
            withContext(Dispatchers.Main) {
                callerIDs.clear()
                callerIDs.addAll(ids)
                selected.value = overrides
            }
        }
    }

    /** A caller ID entry; a tap makes it the default. */
    @Composable
    fun CallerID(callerID: String, hidden: Boolean, isSelected: Boolean) {
        // A hidden entry shows the localized hidden label instead of the number, but the click
        // still carries callerID and hidden.
        CallerIdRow(
            if (hidden) stringResource(R.string.hidden) else callerID,
            isSelected,
            CallerIdClickableModifier(true, null, null, this, callerID, hidden)(Modifier),
        )
    }

    /**
     * Updates the reach manager, then the copy stored under reach_caller_id_key, then the UI
     * state.
     */
    fun setCallerID(callerID: String, hidden: Boolean) {
        val model = ReachOverridesModel(callerIdOverride = callerID, callerIdSuppressedOverride = hidden)
        grid.reachManager.setCallerIdOverride(callerID, hidden)
        DataStoreManager.putObjectSync("reach_caller_id_key", model)
        selected.value = model
    }

    /**
     * Removing the stored key means no default is restored later; the empty model marks the
     * default row.
     */
    fun unsetCallerID() {
        grid.reachManager.unsetCallerIdOverride()
        DataStoreManager.remove("reach_caller_id_key")
        selected.value = ReachOverridesModel()
    }

    override fun onUpdateOverrides() {
        // The state is written on the UI thread; once the fragment is detached, activity is null
        // and the update is skipped.
        activity?.runOnUiThread { selected.value = grid.reachManager.overrides ?: ReachOverridesModel() }
    }

    /**
     * Only override changes matter here, so the status callbacks are empty.
     */
    override fun onStatusAdded(chatId: String?) {}
    override fun onStatusStart(userId: String?) {}
    override fun onStatusStop() {}
    override fun onStatusDeleted(userId: String?) {}
    override fun onDeviceAndForwardOverrides() {}
}
