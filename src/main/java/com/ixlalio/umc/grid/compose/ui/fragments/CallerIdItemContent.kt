/*
 * Draws one row of a lazy caller ID list by formatting its caller ID as an E.164 number and
 * passing it to the fragment's CallerID composable, flagged as selected when it matches the
 * current override.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalContext

import com.galvevik.vera.grid.reach.ReachCallerID
import com.galvevik.vera.grid.reach.ReachOverridesModel
import com.galvevik.vera.grid.utils.PhonebookUtils

internal class CallerIdItemContent(
    private val items: List<ReachCallerID>,
    private val fragment: ColigoSettingsCallerIDFragment,
    private val selected: State<ReachOverridesModel>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val context: Context = LocalContext.current
        // The non-null assertion throws if getE164Number returns null for this caller ID.
        val e164Number = PhonebookUtils.getE164Number(item.callerID, context, true)!!
        // Reading selected.value here makes the row recompose whenever the override state changes.
        fragment.CallerID(
            e164Number,
            false,
            selected.value.callerIdOverride == item.callerID,
        )
    }
}
