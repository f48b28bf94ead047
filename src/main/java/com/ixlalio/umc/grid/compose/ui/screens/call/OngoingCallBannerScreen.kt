/*
 * Draws a full-width banner for the call that CallBannerViewModel currently focuses on. It shows
 * the first participant's avatar, their name and an ongoing-call label, with a right-pointing
 * arrow, and calls the caller's click handler on tap without a ripple. The view model supplies the
 * state. focusedCall is read as Compose state, so the banner recomposes when it changes, while
 * extendedTypeText and isTransferModeOn are read as plain properties. When transfer mode is on, a
 * blue TransferModeBannerScreen card is emitted right after the call card.
 */
package com.ixlalio.umc.grid.compose.ui.screens.call

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvevik.vera.R
import com.ixlalio.umc.calls.models.Call
import com.ixlalio.umc.grid.compose.ui.components.AvatarWithPresence
import com.ixlalio.umc.grid.compose.ui.components.noRippleClickable
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.helper.DataResolver

/**
 * The whole card is the click target, so taps on the avatar, text or arrow all reach onClick.
 */
@Composable
fun OngoingCallBannerScreen(onClick: () -> Unit, ongoingCallViewModel: CallBannerViewModel) {
    Card(
        modifier =
            Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .noRippleClickable(onClick),
        shape = RectangleShape,
        backgroundColor = AppTheme.colors.brand.color600.value.toColor(),
    ) {
        // Delegating with by subscribes this scope to the state, so a new focused call redraws the
        // avatar and name. It is null when no call is focused.
        val focusedCall: Call? by ongoingCallViewModel.focusedCall
        Row(
            modifier =
                Modifier.padding(
                    vertical = dimensionResource(id = R.dimen.size_normal),
                    horizontal = dimensionResource(id = R.dimen.size_tiny),
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier =
                    Modifier.padding(
                        start = dimensionResource(id = R.dimen.size_medium),
                        end = dimensionResource(id = R.dimen.size_normal),
                        top = dimensionResource(id = R.dimen.size_normal),
                        bottom = dimensionResource(id = R.dimen.size_normal),
                    ),
            ) {
                // With no focused call or no first participant, an empty string goes to
                // DataResolver.resolveAvatar, so the avatar still renders with whatever that
                // lookup returns.
                val number: String = focusedCall?.firstCallParticipant?.displayedNumber ?: ""
                AvatarWithPresence(
                    DataResolver.resolveAvatar(number),
                    dimensionResource(id = R.dimen.size_more_huge),
                    0.dp,
                    false,
                )
            }
            Column(
                horizontalAlignment = Alignment.Start,
            ) {
                // The display name and extendedTypeText are joined with no separator, so any
                // spacing must come from extendedTypeText itself. For example, a name "Ana" and a
                // suffix " (2)" give "Ana (2)".
                val name =
                    "${DataResolver.getDisplayName(
                        focusedCall?.firstCallParticipant,
                    )}${ongoingCallViewModel.extendedTypeText}"
                Text(
                    text = name,
                    color = AppTheme.colors.neutral.color50.value.toColor(),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.body2,
                )
                Text(
                    text = stringResource(id = R.string.main_activity_on_going_call),
                    color = AppTheme.colors.neutral.color50.value.toColor(),
                    style = MaterialTheme.typography.body2,
                )
            }
            Spacer(modifier = Modifier.weight(1f))
            // The weighted spacer before this image takes all the leftover row width, which pushes
            // the arrow to the far end.
            Image(
                painter = painterResource(id = R.drawable.down_arrow),
                contentDescription = "Arrow right",
                modifier =
                    Modifier
                        .padding(dimensionResource(id = R.dimen.size_medium))
                        .size(dimensionResource(id = R.dimen.size_large))
                        .rotate(degrees = 270f),
                colorFilter =
                    ColorFilter.tint(AppTheme.colors.neutral.color50.value.toColor()),
            )
            Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.size_small)))
        }
    }
    // This check sits outside the Card, so the transfer banner becomes a sibling of the call card,
    // and the caller's layout decides where it goes.
    if (ongoingCallViewModel.isTransferModeOn) {
        // An empty lambda is passed, so taps on the transfer banner do nothing.
        TransferModeBannerScreen(onClick = {})
    }
}

/**
 * Draws a full-width, square-cornered card in the info blue colour with no children, and forwards
 * taps to onClick without a ripple.
 */
@Composable
fun TransferModeBannerScreen(onClick: () -> Unit) {
    Card(
        modifier =
            Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .noRippleClickable(onClick),
        shape = RectangleShape,
        backgroundColor = AppTheme.colors.system.colorInfo.blue.main.value.toColor(),
    ) {
    }
}
