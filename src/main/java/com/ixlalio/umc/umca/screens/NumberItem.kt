/*
 * Draws one dial pad key as a 72 dp column with the number in large text above its letters, and
 * lists the twelve keys in the order the pad lays them out. A tap or long press anywhere on the
 * key, and a click on the letters, each start their own suspend callback in a coroutine scope tied
 * to the composable. The callbacks can therefore suspend without holding up gesture handling.
 */
package com.ixlalio.umc.umca.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixlalio.umc.umca.viewmodel.DialpadViewModel

import kotlinx.coroutines.launch

/**
 * The keys of the dial pad in grid order. The letters of "*", "0" and "#" are what a long press
 * types (see DialpadViewModel.addNumberOnLongPress).
 */
internal val dialPadNumbers = listOf(
    DialpadViewModel.DialPadNumber("1", ""),
    DialpadViewModel.DialPadNumber("2", "ABC"),
    DialpadViewModel.DialPadNumber("3", "DEF"),
    DialpadViewModel.DialPadNumber("4", "GHI"),
    DialpadViewModel.DialPadNumber("5", "JKL"),
    DialpadViewModel.DialPadNumber("6", "MNO"),
    DialpadViewModel.DialPadNumber("7", "PQRS"),
    DialpadViewModel.DialPadNumber("8", "TUV"),
    DialpadViewModel.DialPadNumber("9", "WXYZ"),
    DialpadViewModel.DialPadNumber("*", ","),
    DialpadViewModel.DialPadNumber("0", "+"),
    DialpadViewModel.DialPadNumber("#", ";"),
)

/**
 * One dial pad key: a tap types the number, a long press runs onLongPress.
 */
@Composable
internal fun NumberItem(
    number: String,
    letters: String,
    onLongPress: suspend () -> Unit,
    onNumberClick: suspend () -> Unit,
    onLetterClick: suspend () -> Unit,
) {
    // The scope lasts as long as this key stays in the composition. Coroutines still running when
    // the key leaves are cancelled.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .size(72.dp)
            .pointerInput(number) {
                // The detector is keyed on number, so it restarts only when the key shows another
                // number.
                detectTapGestures(
                    onTap = { scope.launch { onNumberClick() } },
                    onLongPress = { scope.launch { onLongPress() } },
                )
            }
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The number is drawn at 28 sp and the letters in the theme's caption style, centred under
        // it by the column.
        Text(number, fontSize = 28.sp)
        // The letters have their own click handler running onLetterClick, apart from the key's tap
        // that runs onNumberClick.
        Text(
            letters,
            style = MaterialTheme.typography.caption,
            modifier = Modifier.clickable { scope.launch { onLetterClick() } },
        )
    }
}
