/*
 * Renders one dial pad key in a lazy grid cell by passing the item's number and letters to
 * NumberItem, wrapping each callback as a remembered suspend lambda.
 */
package com.ixlalio.umc.umca.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlalio.umc.umca.viewmodel.DialpadViewModel

@Composable
internal fun LazyGridItemScope.DialPadGridItem(index: Int, items: List<DialpadViewModel.DialPadNumber>, onLongPress: ((Int) -> Unit)?,
                          dialPadNumbers: List<DialpadViewModel.DialPadNumber>, onNumberClick: (String) -> Unit)
{
    val item = items[index]

    NumberItem(
        number = item.number,
        letters = item.letters,
        onLongPress = remember(onLongPress, dialPadNumbers, item) {
            // Reports the item's position in dialPadNumbers, not the grid index; indexOf yields -1
            // if absent, and a null onLongPress does nothing.
            suspend { if (onLongPress != null) onLongPress(dialPadNumbers.indexOf(item)) }
        },
        onNumberClick = remember(onNumberClick, item) { suspend { onNumberClick(item.number) } },
        onLetterClick = remember { suspend { } }
    )
}
