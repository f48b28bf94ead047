/*
 * Builds a clickable modifier that shows no press indication. A click runs onShowSources first and
 * then closes the view model's call menu.
 */
package com.ixlalio.umc.grid.compose.ui.picker

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import com.ixlalio.umc.grid.compose.viewmodel.ContactListViewModel

internal class NoRippleClickable(
	private val enabled: Boolean,
	private val onClickLabel: String?,
	private val role: Role?,
	private val onShowSources: () -> Unit,
	private val viewModel: ContactListViewModel,
) {
	/**
	 * This must be called during composition because it uses remember.
	 */
	@Composable
	fun create(modifier: Modifier): Modifier {
		// remember keeps one interaction source across recompositions at this call site, so the
		// click interaction state is not recreated each time.
		val interactionSource = remember { MutableInteractionSource() }

		return modifier.clickable(
			interactionSource = interactionSource,
			indication = null, // disables all visual indication
			enabled = enabled,
			onClickLabel = onClickLabel,
			role = role,
		) {
			onShowSources()

			viewModel.closeCallMenu()
		}
	}
}
