/*
 * Lists a call's details as label and value pairs from CallDetailsViewModel, in a scrolling column
 * under a back-arrow app bar. Each label maps to one or more string fields, which are filtered,
 * de-duplicated and joined into one value. A pair is drawn only when that value is not empty, with
 * a divider beneath it.
 */
package com.ixlalio.umc.grid.compose.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.components.BackArrowNavAppBar
import com.ixlalio.umc.grid.compose.ui.components.rememberStatusBarTopPadding
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.CallDetailsViewModel

/**
 * The details of one call as the fragment put them into [viewModel]; empty fields are left out.
 */
@Composable
fun CallDetailsScreenContent(viewModel: CallDetailsViewModel, navController: NavController) {
    AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
        Scaffold(
            backgroundColor = AppTheme.colors.surface.base.value.toColor(),
            topBar = {
                Column(modifier = Modifier.padding(top = rememberStatusBarTopPadding())) {
                    BackArrowNavAppBar(title = stringResource(R.string.coligo_call_details), navController = navController)
                }
            },
        ) { innerPadding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(innerPadding).verticalScroll(rememberScrollState()),
            ) {
                // The order of this list is the order on screen. From and To each carry a name and
                // a number; every other label has a single value.
                listOf(
                    stringResource(R.string.coligo_from) to listOf(viewModel.from, viewModel.fromNumber),
                    stringResource(R.string.to) to listOf(viewModel.to, viewModel.toNumber),
                    stringResource(R.string.coligo_connected_party) to listOf(viewModel.connectedParty),
                    stringResource(R.string.coligo_date) to listOf(viewModel.date),
                    stringResource(R.string.coligo_start_time) to listOf(viewModel.startTime),
                    stringResource(R.string.coligo_end_time) to listOf(viewModel.endTime),
                    stringResource(R.string.coligo_duration) to listOf(viewModel.duration),
                    stringResource(R.string.coligo_direction) to listOf(viewModel.direction),
                    stringResource(R.string.coligo_state) to listOf(viewModel.state),
                    stringResource(R.string.forwarded_to) to listOf(viewModel.forwardedTo),
                    stringResource(R.string.coligo_queue_or_group) to listOf(viewModel.queueOrGroup),
                ).forEach { (label, values) ->
                    // A name and its number that are the same are shown once.
                    val value = values.filter { it.isNotEmpty() }.distinct().joinToString("\n")
                    // Empty fields are dropped before joining. A name "Reception" with the number
                    // "200" gives two lines, and "Reception" with an empty number gives one. Two
                    // empty fields give an empty value, and the row is skipped.
                    if (value.isNotEmpty()) {
                        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                            Text(label, color = AppTheme.colors.neutral.color600.value.toColor(), style = MaterialTheme.typography.caption)
                            Text(value, color = AppTheme.colors.neutral.color900.value.toColor(), style = MaterialTheme.typography.body1)
                        }
                        // The divider belongs to a shown row, so hidden fields leave no extra
                        // lines.
                        Divider(color = AppTheme.colors.neutral.color200.value.toColor())
                    }
                }
            }
        }
    }
}
