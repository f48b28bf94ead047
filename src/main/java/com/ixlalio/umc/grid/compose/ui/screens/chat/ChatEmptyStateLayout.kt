/*
 * Composes the chat list's empty state inside a ConstraintLayout scope: a pictogram, a centered
 * message and, while a query is entered, a button that clears the filters. Each invocation records
 * fresh constraints in the scope. After composition it snapshots them into a RawConstraintSet. On
 * the first pass that set is stored in the start and end states; on later passes it is sent over
 * the channel.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.ixlalio.umc.grid.R
import com.ixlalio.umc.grid.compose.ui.components.Pictogram
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.PictogramKey
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatListViewModel
import com.ixlalio.umca.compose.theme.DimensionResources
import com.ixlalio.umca.compose.theme.typography
import kotlinx.coroutines.channels.Channel

internal class ChatEmptyStateLayout(
	val contentTracker: MutableState<Unit>,
	val compositionSource: Ref<CompositionSource>,
	val scope: ConstraintLayoutScope,
	val channel: Channel<RawConstraintSet>,
	val start: MutableState<RawConstraintSet?>,
	val end: MutableState<RawConstraintSet?>,
	val dims: DimensionResources.Dimensions,
	val message: String,
	private val viewModel: ChatListViewModel,
	val pictogram: PictogramKey.EmptyFilteredChats,
	val context: Context,
) {
	@Composable
	operator fun invoke() {
		contentTracker.value = Unit
		// Only an Unknown source is switched to Content, so a source already set elsewhere is
		// kept.
		if (compositionSource.value == CompositionSource.Unknown) {
			compositionSource.value = CompositionSource.Content
		}
		// Clears what the scope recorded on an earlier pass, so the refs and constraints below are
		// rebuilt from scratch on every composition.
		scope.reset()
		with(scope) {
			val (image, text, button) = createRefs()
			// pictogram pinned to the top of the parent, centered horizontally
			Box(
				modifier =
					Modifier.fillMaxWidth()
						.heightIn(min = 256.dp)
						.constrainAs(image) {
							// The sizeHuge margin sets the gap above the pictogram; the message
							// and the button are stacked below it.
							top.linkTo(parent.top, dims.sizeHuge)
							start.linkTo(parent.start)
							end.linkTo(parent.end)
						},
				contentAlignment = Alignment.Center,
			) {
				Pictogram(pictogram, Modifier.size(256.dp))
			}
			Text(
				text = message,
				modifier =
					Modifier
						.fillMaxWidth()
						.padding(horizontal = 24.dp)
						.constrainAs(text) {
							// The pictogram box is at least 256dp tall, matching the 256dp
							// pictogram, so linking to its bottom keeps the message clear of the
							// image.
							top.linkTo(image.bottom, dims.sizeLarge)
							start.linkTo(parent.start)
							end.linkTo(parent.end)
						},
				color = AppTheme.colors.neutral.color900.value.toColor(),
				textAlign = TextAlign.Center,
				style = typography.body1,
			)
			// clearing the filters is only offered while a query is entered
			if (viewModel.query.isNotEmpty()) {
				Button(
					onClick = { viewModel.clearFilters() },
					modifier =
						Modifier.constrainAs(button) {
							// The button sits sizeHuge below the message; with an empty query the
							// button ref is created but never constrained or used.
							top.linkTo(text.bottom, dims.sizeHuge)
							start.linkTo(parent.start)
							end.linkTo(parent.end)
						},
					shape = RoundedCornerShape(dims.buttonRadius),
					colors =
						ButtonDefaults.buttonColors(
							backgroundColor = AppTheme.colors.brand.color600.value.toColor(),
							contentColor = AppTheme.colors.neutral.color50.value.toColor(),
						),
				) {
					Text(text = context.getString(R.string.clear_filters))
				}
			}
		}
		// Runs after each successful composition, so the set reflects exactly the constraints
		// recorded by this pass.
		SideEffect {
			// Cloned so the snapshot stays unchanged when the scope is reset on the next
			// composition.
			val set = RawConstraintSet(scope.containerObject.clone())
			// the first pass only records the set, later passes are sent to the measurer
			if (start.value != null && end.value != null) {
				// trySend does not suspend, which matters because a SideEffect block is not a
				// coroutine.
				channel.trySend(set)
			} else {
				start.value = set
				// Both states now hold the same set, so every later pass takes the send branch.
				end.value = start.value
			}
		}
	}
}
