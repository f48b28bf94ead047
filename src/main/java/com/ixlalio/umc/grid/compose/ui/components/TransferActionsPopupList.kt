/*
 * Maps alerter device type strings to display categories and renders them as a height-capped,
 * scrollable popup list of transfer targets. Each row is a flat fixed-width card with a label, a
 * flexible gap and a trailing icon. Tapping a row reports the chosen item, then asks the menu to
 * close.
 */
package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp

import com.galvevik.vera.R
import com.galvevik.vera.grid.model.alerter.AlerterDevice
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

/**
 * Matching is exact and case-sensitive, so "Mobile" or any other unlisted string yields null.
 */
fun AlerterDevice.toTransferDevice():AlerterDeviceDisplayType?{
    return when(type){
        "mobile"      -> AlerterDeviceDisplayType.MOBILE
        "fixed"       -> AlerterDeviceDisplayType.DESK_PHONE
        "softphone"   -> AlerterDeviceDisplayType.DESKTOP_APP
        else-> null
    }
}

@Composable
fun AvailableDevicesMenu(
    onDismissRequest: () -> Unit,
    devicesList : List<AlerterDeviceUIItem>,
    onItemClick: (AlerterDeviceUIItem) -> Unit) {
    // The list grows with its content up to 300dp; longer lists scroll inside that bound.
    LazyColumn(
        modifier = Modifier
            .heightIn(max = 300.dp)
    ) {
        // No key is supplied, so rows are tracked by position. Each click reports the selection
        // before requesting dismissal, so the caller receives the item while the menu is still
        // shown.
        items(
            items = devicesList,
        ) { item ->
               AlertDeviceTransferItem(
                   item,
                   onClick = {
                       onItemClick(item)
                       onDismissRequest()
                   }
               )
        }
    }
}

@Composable
private fun AlertDeviceTransferItem( item: AlerterDeviceUIItem,
                             onClick: () -> Unit){
    // The width is fixed at 220dp rather than sized to the label.
    Card(
        modifier = Modifier
            .width(220.dp)
            .wrapContentHeight(),
        shape = RectangleShape,
        backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
        elevation = 0.dp
    ) {
        // Because clickable comes before padding, the padded margin also responds to taps.
        Row(
            modifier = Modifier
                .clickable { onClick() }
                .padding(dimensionResource(R.dimen.size_medium)),
            verticalAlignment = Alignment.CenterVertically) {
            // displayName holds a string resource id, resolved here.
            Text(
                text = stringResource(item.alerterDeviceDisplayType.displayName),
                Modifier.padding(horizontal = dimensionResource(R.dimen.size_medium),
                    vertical = 0.dp),
                color = AppTheme.colors.neutral.color900.value.toColor(),
                style = MaterialTheme.typography.body2
            )

            // The weighted spacer takes the leftover card width, pinning the icon to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // The icon is decorative, since the label already names the device type.
            Icon(ImageVector.vectorResource(item.alerterDeviceDisplayType.icon),
                contentDescription = null,
                tint = AppTheme.colors.neutral.color900.value.toColor())
        }
    }
}
