/*
 * Draws a circular avatar pictogram that fills its container for one recent call. It uses the
 * group avatar when the item has a group contact and the dummy avatar otherwise.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.ixlalio.umc.grid.compose.ui.components.Pictogram
import com.ixlalio.umc.grid.compose.ui.theme.data.PictogramKey
import com.ixlalio.umc.swyx.model.CallHistoryItem

@Composable
fun SwyxRecentPictogram(recent: CallHistoryItem) {
    Pictogram(
        recent.item.groupContact?.let {
            // The let block always yields a non-null key, so the elvis fallback applies only when
            // groupContact is null.
            PictogramKey.OtherAvatarGroup
        } ?: PictogramKey.OtherAvatarDummy,
        modifier =
            Modifier
                .fillMaxSize()
                .clip(CircleShape)
    )
}
