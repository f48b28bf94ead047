/*
 * Holds fixed composable lambdas for the chat setup screen as properties of one object, so each
 * lambda is created once and can be handed to any slot that takes content. Two draw a title string
 * and a back-arrow icon in the neutral 900 color. One lays out the body inside the padding it is
 * given. Two draw the same circular dummy-avatar pictogram while an async image loads or after it
 * fails.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource

import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.components.Pictogram
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.PictogramKey
import com.ixlalio.umc.grid.compose.utils.toColor

internal object ComposableSingletonsSetupChatScreenKt {
  internal val titleText: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.im_creation),
      color = AppTheme.colors.neutral.color900.value.toColor(),
      style = MaterialTheme.typography.h6
    )
  }

  /**
   * A null content description leaves the icon without a spoken label for accessibility services.
   */
  internal val backArrowIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = null,
      tint = AppTheme.colors.neutral.color900.value.toColor()
    )
  }

  /**
   * Background comes before padding, so the surface color fills the whole box while the children
   * stay inside innerPadding.
   */
  internal val scaffoldContent: @Composable (PaddingValues) -> Unit = { innerPadding: PaddingValues ->
    Box(
      modifier = Modifier
        .fillMaxSize()
        .background(AppTheme.colors.surface.base.value.toColor())
        .padding(paddingValues = innerPadding),
      contentAlignment = Alignment.TopStart
    ) {
      Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // The three sections stack top to bottom in this order.
        RoomSetupLayout()
        SelectedItemsLabel()
        MembersList()
      }
    }
  }

  /**
   * Matches the type of Coil's SubcomposeAsyncImage error slot and draws the dummy pictogram for
   * every error state, filling the image bounds and clipped to a circle.
   */
  internal val avatarErrorPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) ->
      Unit = {
    Pictogram(
      pictogramKey = PictogramKey.OtherAvatarDummy,
      modifier = Modifier
        .fillMaxSize()
        .clip(CircleShape)
    )
  }

  /**
   * Same pictogram as the error case, so the avatar looks the same while loading and after a
   * failure.
   */
  internal val avatarLoadingPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) ->
      Unit = {
    Pictogram(
      pictogramKey = PictogramKey.OtherAvatarDummy,
      modifier = Modifier
        .fillMaxSize()
        .clip(CircleShape)
    )
  }
}
