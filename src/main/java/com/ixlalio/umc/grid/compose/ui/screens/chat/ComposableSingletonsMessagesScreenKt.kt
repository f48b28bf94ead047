/*
 * Keeps composable lambdas for the chat messages screen as vals of a singleton object, so each
 * lambda is built once and the same instance is passed on every use. Two serve as Coil image
 * slots, drawing one circular dummy-avatar pictogram for both the error and loading states. The
 * other two draw toolbar-style icons tinted from AppTheme colors.
 */
package com.ixlalio.umc.grid.compose.ui.screens.chat

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.components.Pictogram
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.PictogramKey
import com.ixlalio.umc.grid.compose.utils.toColor

/**
 * The placeholder signatures match the error and loading slots of Coil's subcompose image, and
 * both ignore the state they receive.
 */
internal object MessagesScreenLambdas {
    // Avatar placeholder shown when the image fails to load
    internal val avatarErrorPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        Pictogram(
            PictogramKey.OtherAvatarDummy,
            modifier = Modifier
                .fillMaxSize(1f)
                .clip(CircleShape)
        )
    }

    // Avatar placeholder shown while the image is loading
    internal val avatarLoadingPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Pictogram(
            PictogramKey.OtherAvatarDummy,
            modifier = Modifier
                .fillMaxSize(1f)
                .clip(CircleShape)
        )
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    internal val infoIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_info),
            contentDescription = null,
            tint = AppTheme.colors.brand.color600.value.toColor()
        )
    }

    /**
     * The auto-mirrored arrow flips to point the other way in right-to-left layouts.
     */
    internal val backArrowIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            tint = AppTheme.colors.neutral.color900.value.toColor()
        )
    }

}
