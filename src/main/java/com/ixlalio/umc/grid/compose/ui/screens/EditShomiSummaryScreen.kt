/*
 * Lets the user edit a call summary in a full-screen text field. The field holds a local copy of
 * the view model's summary. The app-bar action hands that copy to updateSummaryText, and through
 * its callback writes it back into viewModel.summary. That makes the copy equal the stored value
 * again, which disables the action.
 */
package com.ixlalio.umc.grid.compose.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.components.BackArrowNavAppBarWithActionIcon
import com.ixlalio.umc.grid.compose.ui.components.rememberStatusBarTopPadding
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.EditShomiSummaryViewModel

/**
 * Edits an AI call summary. The check mark saves the text through the assistant channel and goes
 * back once it is stored; it is enabled only while the text differs from the stored summary.
 */
@Composable
fun EditShomiSummaryScreenContent(
    viewModel: EditShomiSummaryViewModel,
    navController: NavController,
    isFromShomiChat: Boolean,
) {
    val context = LocalContext.current
    // rememberSaveable seeds the copy from the summary on first composition and keeps it across
    // configuration changes; later changes to viewModel.summary do not reset it.
    var text by rememberSaveable { mutableStateOf(viewModel.summary.value) }
    val brand = Brand.findBrandByBuildName("swyx")
    AppTheme(brand = brand) {
        Scaffold(
            backgroundColor = AppTheme.colors.surface.base.value.toColor(),
            topBar = {
                Column(modifier = Modifier.padding(top = rememberStatusBarTopPadding())) {
                    // Text made only of spaces, or text equal to the stored summary, such as an
                    // unchanged summary right after opening, keeps the action disabled.
                    BackArrowNavAppBarWithActionIcon(
                        navController = navController,
                        title = stringResource(R.string.coligo_edit_summary),
                        enableActionIcon = text.isNotBlank() && text != viewModel.summary.value,
                        onClickAction = {
                            viewModel.updateSummaryText(context, navController, text) {
                                // Runs as the callback given to updateSummaryText; storing the
                                // text here keeps the enable check in step with what was saved.
                                viewModel.summary.value = text
                            }
                        },
                    )
                }
            },
        ) { innerPadding ->
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp),
                textStyle = MaterialTheme.typography.body1,
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    textColor = AppTheme.colors.neutral.color900.value.toColor(),
                    // The assistant's own brand colour when the summary is edited from its chat.
                    focusedBorderColor = if (isFromShomiChat) AppTheme.getShomiMainColor() else AppTheme.getMainColor(),
                ),
            )
        }
    }
}
