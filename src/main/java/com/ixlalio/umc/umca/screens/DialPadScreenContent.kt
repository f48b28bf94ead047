/*
 * Draws the dial pad from DialpadViewModel state, and every edit goes back through the view model.
 * The number field shows phoneNumberTextField, and any value it reports is copied into both that
 * field and phoneToCall. The grid keys and the delete control call view model methods. The call
 * button reads phoneToCall and the network status and is enabled only when the network is up and
 * the number is valid. CallerIdSelector shows the chosen caller ID key and either opens a menu of
 * the user's numbers or navigates away.
 */
package com.ixlalio.umc.umca.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.Button
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.galvevik.vera.R
import com.ixlalio.umc.helper.FlavorHelper
import com.ixlalio.umc.swyx.repository.SwyxCallerIdRepository
import com.ixlalio.umc.swyx.screens.CallerIdOptionClick
import com.ixlalio.umc.swyx.viewmodel.SwyxCallerIDViewModel
import com.ixlalio.umc.umca.fragments.UmcaDialpadFragmentDirections
import com.ixlalio.umc.umca.viewmodel.DialpadViewModel

import network.NetworkViewModel

/**
 * The DIALPAD tab: the caller ID the next call goes out with, the number, the dial pad, and the
 * call and delete buttons. A tap on the number places the cursor, after which keys type there; a
 * long press on delete clears the number.
 */
@Composable
fun DialPadScreenContent(
    networkViewModel: NetworkViewModel,
    callerIDViewModel: SwyxCallerIDViewModel,
    controller: NavController,
    dialpadViewModel: DialpadViewModel,
) {
    // collectAsState recomposes the screen when the network status changes, which re-evaluates
    // whether the call button is enabled.
    val isNetworkConnected by networkViewModel.networkStatus.collectAsState()
    val view = LocalView.current
    val focusRequester = remember { FocusRequester() }
    // Reading phoneToCall by delegation makes the button's enabled check follow every change to
    // the number.
    val number by dialpadViewModel.phoneToCall

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CallerIdSelector(callerIDViewModel, controller)

        // readOnly keeps the soft keyboard from typing into the field. Focus and the cursor still
        // work: focus changes set isCursorVisible, and onValueChange keeps the TextFieldValue
        // (text plus cursor) and the plain number in step.
        TextField(
            value = dialpadViewModel.phoneNumberTextField.value,
            onValueChange = {
                dialpadViewModel.phoneNumberTextField.value = it
                dialpadViewModel.phoneToCall.value = it.text
            },
            readOnly = true,
            singleLine = true,
            placeholder = { Text(stringResource(R.string.dialpad_number_hint)) },
            textStyle = TextStyle(fontSize = 28.sp, textAlign = TextAlign.Center),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onFocusChanged { dialpadViewModel.isCursorVisible = it.isFocused }
                .pointerInput(Unit) { focusOnTap(focusRequester) },
        )

        // A fixed three-column grid with one cell for each dialPadNumbers entry.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.Center,
        ) {
            items(count = dialPadNumbers.size) { index ->
                Box(contentAlignment = Alignment.Center) {
                    // The cell's click and long-press handlers both go to the view model.
                    DialPadGridItem(
                        index,
                        dialPadNumbers,
                        dialpadViewModel::addNumberOnLongPress,
                        dialPadNumbers,
                        dialpadViewModel::addNumberOnClick,
                    )
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both conditions must hold. For example, a valid number while offline leaves the
            // button disabled.
            Button(
                onClick = { dialpadViewModel.call(view) },
                enabled = isNetworkConnected && dialpadViewModel.isNumberValid(number),
            ) {
                Text(stringResource(R.string.dialpad_call))
            }
            Text(
                stringResource(R.string.dialpad_delete),
                modifier = Modifier.pointerInput(Unit) {
                    // detectTapGestures tells a tap from a long press, so a long press runs only
                    // backspaceClearAll and not backspace as well.
                    detectTapGestures(
                        onTap = { dialpadViewModel.backspace() },
                        onLongPress = { dialpadViewModel.backspaceClearAll() },
                    )
                }.padding(12.dp),
            )
        }
    }
}

/**
 * The caller ID of the next call. The swyx flavour picks it from the user's numbers here; the
 * other flavours open the caller ID screen.
 */
@Composable
private fun CallerIdSelector(callerIDViewModel: SwyxCallerIDViewModel, controller: NavController) {
    val callerIDs by callerIDViewModel.callerIDList.collectAsState()
    val selectedKey by callerIDViewModel.tempCallerIDKey.collectAsState()
    // Whether the menu is open; it is local to this composable and starts closed again when the
    // selector re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = {
            if (FlavorHelper.isSwyxFlavor()) {
                expanded = true
            } else {
                controller.navigate(UmcaDialpadFragmentDirections.actionFragmentDialpadToFragmentReachCallerId())
            }
        }) {
            // Shows just the caller ID label when no key is chosen. The hidden key shows the
            // hidden text, and any other key is shown as it is, for example "Caller ID: 201".
            Text(
                stringResource(R.string.caller_id) + if (selectedKey.isEmpty()) "" else
                    ": " + if (selectedKey == SwyxCallerIdRepository.HIDDEN_KEY) stringResource(R.string.hidden) else selectedKey,
                style = MaterialTheme.typography.body2,
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            callerIDs.forEach { callerID ->
                val internalNumber = callerID.internalNumber ?: return@forEach
                val select = CallerIdOptionClick(callerIDViewModel::setTempCallerIDKey, internalNumber)
                // Picking an entry applies the selection and closes the menu.
                DropdownMenuItem(onClick = {
                    select()
                    expanded = false
                }) {
                    // The internal number and the first public number, separated by two spaces,
                    // for example "201  0301234567". Only the internal number is shown when there
                    // is no public number.
                    Text(listOfNotNull(internalNumber, callerID.publicNumbers?.firstOrNull()).joinToString("  "))
                }
            }
        }
    }
}
