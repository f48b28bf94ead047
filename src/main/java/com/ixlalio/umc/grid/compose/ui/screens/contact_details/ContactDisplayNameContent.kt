/*
 * Renders a contact's display name inside a ConstraintLayout scope and records that scope's
 * constraints after each composition. Content updates the tracker, sets the composition source if
 * it is still unknown, resets the scope and draws the name in a ClipboardCopyTextField. It then
 * schedules ContactDisplayNameSetAction as a side effect, which either seeds the start and end
 * states or sends the new constraints on the channel.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.ixlalio.umc.grid.compose.ui.components.ClipboardCopyTextField
import kotlinx.coroutines.channels.Channel

class ContactDisplayNameContent(
    private val contentTracker: MutableState<Any?>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val profileDisplayName: String
) {
        @Composable
        fun Content() {

            contentTracker.value = Unit

            // Only an Unknown source is replaced, so a source that already holds another value is
            // left as it is.
            if (compositionSource.value == CompositionSource.Unknown) {
                compositionSource.value = CompositionSource.Content
            }

            // The scope is reset before its children are composed again.
            scope.reset()

            val displayName = profileDisplayName.let {
                // An empty name is logged and passed on unchanged as an empty string.
                if (it.isEmpty()) {
                    Log.i(TAG, "displayName was null")
                    ""
                } else it
            }
            ClipboardCopyTextField(
                displayName, Modifier
            )
            // remember keyed on scope and channel keeps one action instance until either key
            // changes, and SideEffect runs it after each successful composition.
            SideEffect(remember(scope, channel) {
                ContactDisplayNameSetAction(scope, start, end, channel)
            })

        }
}
