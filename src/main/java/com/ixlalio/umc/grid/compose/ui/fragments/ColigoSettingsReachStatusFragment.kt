/*
 * Lists the available reach statuses as radio rows and saves the choice as a reach status
 * override. If the first entry or a status missing from the list is chosen, it removes the
 * override instead. All editing state lives in remembered Compose state inside ReachStatusContent,
 * starting from the view model's active status. The optional end date and time come from Material
 * 3 date and time dialogs opened from the same content. Nothing is written until Save is tapped,
 * which converts the local date and time to a UTC instant string, calls the reach manager and
 * navigates back.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.AlertDialog
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.components.NavigationAppBar
import com.ixlalio.umc.grid.compose.ui.components.rememberStatusBarTopPadding
import com.ixlalio.umc.grid.compose.ui.screens.profile.ComposableSingletons
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.MyProfileViewModel
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Sets the reach status by hand, optionally until a chosen date and time; the system default
 * (first entry) goes back to the automatic status.
 */
class ColigoSettingsReachStatusFragment : Fragment(R.layout.fragment_settings_coligo) {

    /**
     * Set from ColigoMainActivity in onCreate and used only when Save is tapped.
     */
    lateinit var grid: Grid

    /**
     * Source of both the status list and the currently active status.
     */
    private val profileViewModel: MyProfileViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = (activity as ColigoMainActivity).grid
    }

    override fun onStart() {
        super.onStart()
        (activity as ColigoMainActivity).hideBottomNavigation()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
                Scaffold(
                    backgroundColor = AppTheme.colors.surface.base.value.toColor(),
                    topBar = {
                        Column(modifier = Modifier.padding(top = rememberStatusBarTopPadding())) {
                            NavigationAppBar(
                                title = stringResource(R.string.coligo_reach_status),
                                navigationIcon = {
                                    IconButton(
                                        onClick = { findNavController().navigateUp() },
                                        content = ComposableSingletons.EditMyProfileScreenKt.backIcon,
                                    )
                                },
                            )
                        }
                    },
                ) { innerPadding ->
                    ReachStatusContent(Modifier.padding(innerPadding))
                }
            }
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun ReachStatusContent(modifier: Modifier) {
        // Copied to a plain list on each composition, so indexOf and indexed access work on one
        // fixed snapshot.
        val statuses = profileViewModel.availableStatuses.toList()
        // Remembered, so it starts as the active status at first composition and later changes to
        // that status are not picked up.
        var selected by remember { mutableStateOf(profileViewModel.activeStatus.value) }
        // Both start as null. A null date means no expiry, and a date with a null time means the
        // end of that day.
        var untilDate by remember { mutableStateOf<LocalDate?>(null) }
        var untilTime by remember { mutableStateOf<LocalTime?>(null) }
        var datePickerOpen by remember { mutableStateOf(false) }
        var timePickerOpen by remember { mutableStateOf(false) }
        val textColor = AppTheme.colors.neutral.color900.value.toColor()
        // Labels and colours are read here, so the dialog lambdas capture them.
        val saveLabel = stringResource(R.string.coligo_save)
        val okLabel = stringResource(R.string.ok)
        val cancelLabel = stringResource(R.string.cancel)
        val enterTimeLabel = stringResource(R.string.time_input_enter_time)
        val brandColor = AppTheme.colors.brand.color600.value.toColor()
        // indexOf returns 0 for the first entry and -1 for a status not in the list, so both count
        // as default. With statuses [Auto, Away, Busy], Auto gives 0 and Away gives 1, so only
        // Away and Busy show the date row.
        val isDefault = statuses.indexOf(selected) <= 0

        LazyColumn(modifier = modifier.fillMaxSize()) {
            items(statuses.size) { index ->
                val status = statuses[index]
                // Tapping the row or its radio button selects that status; selection is compared
                // by string equality.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { selected = status }.padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = status == selected, onClick = { selected = status })
                    Text(status, color = textColor, style = MaterialTheme.typography.body1)
                }
            }
            item {
                // The until row is hidden for the default, where Save ignores the date and time.
                if (!isDefault) {
                    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { datePickerOpen = true }) {
                            Icon(painterResource(R.drawable.ic_calendar), contentDescription = "", tint = brandColor)
                        }
                        Text(untilDate?.toString() ?: "", color = textColor)
                        Spacer(Modifier.width(16.dp))
                        IconButton(onClick = { timePickerOpen = true }) {
                            Icon(painterResource(R.drawable.ic_time), contentDescription = "", tint = brandColor)
                        }
                        Text(untilTime?.toString() ?: "", color = textColor)
                    }
                }
                TextButton(
                    onClick = {
                        if (isDefault) {
                            grid.reachManager.unsetReachStatusOverride()
                        } else {
                            // The date and time are joined in the device time zone and then
                            // written as a UTC instant string; a date with no time uses
                            // LocalTime.MAX, the last instant of that local day, and no date gives
                            // an empty string.
                            val expire = untilDate?.let { date ->
                                Instant.from(date.atTime(untilTime ?: LocalTime.MAX).atZone(ZoneId.systemDefault()))
                                    .atOffset(ZoneOffset.UTC).toString()
                            } ?: ""
                            // Passes the status text and the expiry string; after either branch
                            // the screen navigates back.
                            grid.reachManager.setReachStatusOverride(selected, expire)
                        }
                        findNavController().navigateUp()
                    },
                    modifier = Modifier.padding(horizontal = 8.dp),
                ) {
                    Text(saveLabel, color = brandColor)
                }
            }
        }

        // The date state is created only while the dialog is open, so each opening starts with no
        // selection.
        if (datePickerOpen) {
            val dateState = rememberDatePickerState()
            DatePickerDialog(
                onDismissRequest = { datePickerOpen = false },
                confirmButton = {
                    TextButton(onClick = {
                        untilDate = dateState.selectedDateMillis?.let {
                            // The picker reports the chosen day as midnight UTC in milliseconds,
                            // so converting in UTC rather than the local zone gives back the same
                            // calendar day.
                            Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                        }
                        datePickerOpen = false
                    }) { Text(okLabel, color = brandColor) }
                },
                dismissButton = {
                    TextButton(onClick = { datePickerOpen = false }) { Text(cancelLabel, color = brandColor) }
                },
            ) { DatePicker(state = dateState) }
        }
        // As with the date dialog, the time state is fresh on each opening; confirming stores the
        // hour and minute with zero seconds.
        if (timePickerOpen) {
            val timeState = rememberTimePickerState()
            AlertDialog(
                onDismissRequest = { timePickerOpen = false },
                title = { Text(enterTimeLabel, color = textColor) },
                text = { TimePicker(state = timeState) },
                confirmButton = {
                    TextButton(onClick = {
                        untilTime = LocalTime.of(timeState.hour, timeState.minute)
                        timePickerOpen = false
                    }) { Text(okLabel, color = brandColor) }
                },
                dismissButton = {
                    TextButton(onClick = { timePickerOpen = false }) { Text(cancelLabel, color = brandColor) }
                },
            )
        }
    }
}
