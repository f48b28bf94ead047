/*
 * Shows and edits the three call forwarding rules (always, when busy, when not answered) in a
 * Compose screen inside this fragment. The configuration comes from the shared forwarding view
 * model and is reloaded on every resume. Each edit changes a rule of that same configuration
 * object in place, then sends the whole object back through setForwarding. Remembered states hold
 * the direction code of the rule being edited, with -1 meaning closed: the checkbox or row opens
 * the target chooser, which opens the number dialog or the contact picker for that direction. The
 * contact picker replaces the whole screen and keeps the picked contact's numbers in the
 * fragment's state flows.
 */
package com.ixlalio.umc.swyx.fragment

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.AlertDialog
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Divider
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.swyx.entity.SwyxConnectorType
import com.galvevik.vera.swyx.entity.model.CallForwardingRule
import com.galvevik.vera.swyx.entity.model.CallForwardingSettings
import com.galvevik.vera.swyx.entity.model.CompanyContact
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.galvevik.vera.swyx.login.SwyxLoginManager
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umc.swyx.viewmodel.SwyxContactListViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxFavoriteViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxForwardingViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import network.NetworkViewModel

/**
 * Call forwarding: always, when busy and when not answered, each to voicemail, a typed number or a
 * colleague's number picked from the contacts.
 */
class SwyxSettingsForwardingFragment : Fragment(R.layout.fragment_compose_view) {

    /**
     * Obtained with activityViewModels, so these instances are shared with the other fragments of
     * the same activity rather than created per fragment.
     */
    val viewModel: SwyxContactListViewModel by activityViewModels()
    val favoritesViewModel: SwyxFavoriteViewModel by activityViewModels()
    private val forwardingViewModel: SwyxForwardingViewModel by activityViewModels()
    private val networkViewModel: NetworkViewModel by activityViewModels()

    /**
     * Starts true so that only a change from offline to online reloads the contacts.
     */
    var lastNetworkState = true

    /**
     * Direction codes that key the dialog states and ruleFor; -1 is used in the states to mean
     * that no direction is being edited.
     */
    val typeUnconditional = 0
    val typeIFBusy = 1
    val typeIfNoReply = 2

    /** Numbers of the contact picked for forwarding, shown in the number picker. */
    val _rosterNumbers = MutableStateFlow<List<String>>(listOf())
    /** Main number of the picked contact. */
    val _ext = MutableStateFlow("")
    /**
     * True while the picker lists one contact's numbers, false while it lists the contacts; held
     * by the fragment, so its value outlives the picker composable.
     */
    val _showNumberPicker = MutableStateFlow(false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            AppTheme(Brand.findBrandByBuildName("swyx")) {
                ForwardingContent()
            }
        }
        // Collected in the view lifecycle's scope, so collecting stops when the view is destroyed
        // and starts again with a new view.
        viewLifecycleOwner.lifecycleScope.launch {
            networkViewModel.networkStatus.collect(NetworkStateCollector<Boolean>(this@SwyxSettingsForwardingFragment))
        }
    }

    /**
     * The cast requires the host activity to be SwyxMainActivity and throws ClassCastException
     * otherwise.
     */
    override fun onStart() {
        super.onStart()
        (activity as SwyxMainActivity).hideBottomNavigation()
    }

    override fun onResume() {
        super.onResume()
        // Launched on every resume, so returning to this screen reloads the rules; it uses the
        // fragment's scope, not the view's.
        lifecycleScope.launch { forwardingViewModel.getForwardingConfiguration() }
        // The contact picker lists the contacts, loaded here as the contacts tab loads them
        if (networkViewModel.networkStatus.value == true && SwyxLoginManager.getConnectorType() != SwyxConnectorType.UNKNOWN) {
            // Reached only when the status is exactly true, so a null status counts as offline,
            // and only when the connector type is known.
            viewModel.fetchAndCacheEmployeeContactsList()
            viewModel.fetchAndCacheCompanyContacts()
        }
    }

    @Composable
    private fun ForwardingContent() {
        val textColor = AppTheme.colors.neutral.color900.value.toColor()
        val isNetworkConnected by networkViewModel.networkStatus.collectAsState()
        // Null until the configuration has loaded; until then only the header row is drawn,
        // because of the early return in the column.
        val configuration = forwardingViewModel.forwardingConfiguration.value
        // Each of the three holds the direction code of the rule being edited, or -1 while its
        // picker or dialog is closed.
        val contactPickerDirection = remember { mutableStateOf(-1) }
        val chooseTargetDirection = remember { mutableStateOf(-1) }
        val numberDialogDirection = remember { mutableStateOf(-1) }
        val openContactPicker = remember { mutableStateOf(false) }
        // Resolved here because stringResource is composable and cannot be called inside the
        // LaunchedEffect's suspend block below.
        val voice = stringResource(R.string.voicemail)

        // Early return: while the picker is open, neither the rule list nor the two dialogs are
        // composed.
        if (openContactPicker.value && configuration != null) {
            ForwardingContactPicker(configuration, contactPickerDirection, openContactPicker)
            return
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.surface.base.value.toColor())
                .statusBarsPadding()
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = { findNavController().navigateUp() },
                    content = ComposableSingletons.ForwardingFragmentLambdas.backIcon
                )
                Text(stringResource(R.string.call_forwarding), color = textColor, fontSize = 20.sp)
            }
            if (configuration == null) return@Column
            // One row per rule; for example, the busy row gets direction 1, the forwarding_busy
            // label and configuration.busy as its rule.
            listOf(
                Triple(typeUnconditional, R.string.forwarding_always, configuration.unconditional),
                Triple(typeIFBusy, R.string.forwarding_busy, configuration.busy),
                Triple(typeIfNoReply, R.string.forwarding_no_reply, configuration.noReply),
            ).forEach { (direction, label, rule) ->
                val displayText = remember(rule?.number) { mutableStateOf("") }
                // The text state is remembered per rule number, so a new number resets it to ""
                // and this effect fills it again. The always rule is handed only its rule, while
                // the other two are handed the whole configuration.
                LaunchedEffect(rule?.number) {
                    when (direction) {
                        typeUnconditional -> showAlwaysForwardingTarget(rule, viewModel, voice, displayText)
                        typeIFBusy -> showBusyForwardingTarget(configuration, viewModel, voice, displayText)
                        else -> showNoReplyForwardingTarget(configuration, viewModel, voice, displayText)
                    }
                }
                // A missing rule counts as off, and the checkbox is then disabled.
                val isOn = rule != null && rule.state != 0
                // Checking does not switch the rule on; it opens the target chooser, and state
                // becomes 1 only once a target is saved. The row's lambda opens the same chooser,
                // and it is given isOn && isNetworkConnected.
                CheckboxItem(
                    modifier = ForwardingClickable(isOn && isNetworkConnected, null, null) {
                        chooseTargetDirection.value = direction
                    }(Modifier),
                    checked = isOn,
                    onCheckedChange = { checked ->
                        if (checked) {
                            chooseTargetDirection.value = direction
                        } else {
                            // Unchecking changes the rule inside the configuration object and
                            // sends the whole configuration, so the other two rules are sent
                            // unchanged.
                            rule?.state = 0
                            forwardingViewModel.setForwarding(configuration)
                        }
                    },
                    enabled = isNetworkConnected && rule != null,
                    label = stringResource(label),
                    hint = if (isOn) displayText.value else stringResource(R.string.settings_chat_notifications_off)
                )
                Divider(color = AppTheme.colors.neutral.color100.value.toColor())
            }
        }

        // Target chooser for the rule whose direction was stored; each option closes the chooser
        // after acting.
        if (chooseTargetDirection.value >= 0 && configuration != null) {
            val direction = chooseTargetDirection.value
            val close = { chooseTargetDirection.value = -1 }
            AlertDialog(
                onDismissRequest = close,
                title = { Text(stringResource(R.string.forwarding_target)) },
                text = {
                    Column {
                        TargetOption(
                            stringResource(R.string.voicemail),
                            ForwardingVoicemailClickable(true, null, null) {
                                // Voicemail is stored as the literal number "voicemail" with state
                                // 1.
                                ruleFor(configuration, direction)?.apply {
                                    state = 1
                                    number = "voicemail"
                                }
                                forwardingViewModel.setForwarding(configuration)
                                close()
                            }(Modifier)
                        )
                        TargetOption(
                            stringResource(R.string.phone_number),
                            ForwardingNumberClickable(true, null, null) {
                                // Passes the direction to the number dialog, so the typed number
                                // lands on the same rule.
                                numberDialogDirection.value = direction
                                close()
                            }(Modifier)
                        )
                        TargetOption(
                            stringResource(R.string.contacts),
                            ForwardingContactsClickable(true, null, null) {
                                // Opening the picker makes the next composition take the early
                                // return above and show only the picker.
                                contactPickerDirection.value = direction
                                openContactPicker.value = true
                                close()
                            }(Modifier)
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = close, content = ComposableSingletons.ForwardingFragmentLambdas.cancelText)
                }
            )
        }

        if (numberDialogDirection.value >= 0 && configuration != null) {
            val direction = numberDialogDirection.value
            // Remembered inside the if block, so the state leaves composition when the dialog
            // closes and every opening starts with an empty field.
            val number = remember { mutableStateOf("") }
            val close = { numberDialogDirection.value = -1 }
            AlertDialog(
                onDismissRequest = close,
                text = {
                    OutlinedTextField(
                        value = number.value,
                        onValueChange = { number.value = it },
                        singleLine = true,
                        label = ComposableSingletons.ForwardingFragmentLambdas.phoneNumberText,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                    )
                },
                dismissButton = {
                    TextButton(onClick = close, content = ComposableSingletons.ForwardingFragmentLambdas.cancelButtonText)
                },
                confirmButton = {
                    TextButton(
                        enabled = number.value.isNotBlank(),
                        onClick = {
                            ruleFor(configuration, direction)?.apply {
                                // The confirm button is enabled only for non-blank input, and the
                                // number is trimmed before saving, so "  200 " is saved as "200".
                                state = 1
                                this.number = number.value.trim()
                            }
                            forwardingViewModel.setForwarding(configuration)
                            close()
                        },
                        content = ComposableSingletons.ForwardingFragmentLambdas.transferConfirmText
                    )
                }
            )
        }
    }

    /**
     * The contacts to forward to; picking one lists its numbers, and picking a number saves the
     * rule chosen before.
     */
    @Composable
    private fun ForwardingContactPicker(
        configuration: CallForwardingSettings,
        contactPickerDirection: MutableState<Int>,
        openContactPicker: MutableState<Boolean>,
    ) {
        val textColor = AppTheme.colors.neutral.color900.value.toColor()
        // Collected as Compose state, so the clicks that set these flows recompose the picker.
        val showNumberPicker by _showNumberPicker.collectAsState()
        val rosterNumbers by _rosterNumbers.collectAsState()
        val ext by _ext.collectAsState()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.surface.base.value.toColor())
                .statusBarsPadding()
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Back works in two levels: from a contact's numbers back to the contact list, and
                // from the list out of the picker, resetting its direction to -1.
                IconButton(
                    onClick = {
                        if (showNumberPicker) {
                            _showNumberPicker.value = false
                        } else {
                            openContactPicker.value = false
                            contactPickerDirection.value = -1
                        }
                    },
                    content = ComposableSingletons.ForwardingFragmentLambdas.backIconAlt
                )
                Text(stringResource(R.string.contacts), color = textColor, fontSize = 20.sp)
            }
            if (showNumberPicker) {
                LazyColumn {
                    items(combineRosterNumbers(ext, rosterNumbers)) { number ->
                        val picked = Ref.ObjectRef<String>().apply { element = number }
                        Text(
                            text = number,
                            color = textColor,
                            modifier = ForwardingContactPickedClickable(
                                true,
                                null,
                                null,
                                contactPickerDirection,
                                this@SwyxSettingsForwardingFragment,
                                configuration,
                                picked,
                                forwardingViewModel,
                                openContactPicker
                            )(Modifier)
                                .fillMaxWidth()
                                .padding(16.dp)
                        )
                        Divider(color = AppTheme.colors.neutral.color100.value.toColor())
                    }
                }
            } else {
                // Employee contacts come first, then company contacts, then local contacts, each
                // mapped to a name, a main number and other numbers. For an employee, null numbers
                // are dropped and the main number is excluded, so main "100" with numbers "100",
                // "200" and null gives others ["200"]. Company and phonebook contacts have no
                // other numbers, and any other type maps to empty strings.
                LazyColumn {
                    // All the loaded contacts, whatever the contacts tab's search and filters
                    items(viewModel._employeeContacts.toList() + viewModel._companyContacts + viewModel._localContacts) { contact ->
                        val (name, main, others) = when (contact) {
                            is EmployeeContact -> Triple(
                                contact.displayName ?: "",
                                contact.number ?: "",
                                contact.numbers.orEmpty().mapNotNull { it.number }.filter { it != contact.number }
                            )
                            is CompanyContact -> Triple(contact.mName ?: "", contact.mDialNumber ?: "", emptyList())
                            is PhonebookContact -> Triple(
                                contact.displayName ?: "",
                                viewModel.getPhoneContactNumberToCall(contact),
                                emptyList()
                            )
                            else -> Triple("", "", emptyList())
                        }
                        Text(
                            text = name,
                            color = textColor,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Stores the picked contact's numbers before switching the
                                    // picker to its number list, which reads them from these
                                    // flows.
                                    _ext.value = main
                                    _rosterNumbers.value = others
                                    _showNumberPicker.value = true
                                }
                                .padding(16.dp)
                        )
                        Divider(color = AppTheme.colors.neutral.color100.value.toColor())
                    }
                }
            }
        }
    }

    /**
     * Maps a direction code to its rule. For -1 or any other unknown code it returns null, so the
     * callers' apply changes nothing and setForwarding still sends the configuration as it is.
     */
    private fun ruleFor(configuration: CallForwardingSettings, direction: Int): CallForwardingRule? = when (direction) {
        typeUnconditional -> configuration.unconditional
        typeIFBusy -> configuration.busy
        typeIfNoReply -> configuration.noReply
        else -> null
    }
}

/**
 * The caller's click modifier comes before the width and padding, so the clickable area covers the
 * padded row.
 */
@Composable
private fun TargetOption(label: String, modifier: Modifier) {
    Text(
        text = label,
        color = AppTheme.colors.neutral.color900.value.toColor(),
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
    )
}

/**
 * A forwarding rule: checkbox, with its label and, below it, where calls go.
 */
@Composable
internal fun CheckboxItem(
    modifier: Modifier = Modifier,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean,
    label: String,
    hint: String,
) {
    // The caller's modifier is applied first, so its click handling wraps the whole padded row.
    // The three children are placed by constraint objects referring to the checkbox and label
    // refs.
    ConstraintLayout(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp)
    ) {
        val (checkboxRef, labelRef, hintRef) = createRefs()
        // The disabled colour applies when enabled is false, which the screen sets while offline
        // or when the rule is missing.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            modifier = Modifier.constrainAs(checkboxRef, CheckboxItemTopStartConstraint),
            colors = CheckboxDefaults.colors(
                checkedColor = AppTheme.colors.brand.color600.value.toColor(),
                uncheckedColor = AppTheme.colors.neutral.color600.value.toColor(),
                checkmarkColor = AppTheme.colors.neutral.color50.value.toColor(),
                disabledColor = AppTheme.colors.neutral.color300.value.toColor()
            )
        )
        Text(
            text = label,
            color = AppTheme.colors.neutral.color900.value.toColor(),
            modifier = Modifier.constrainAs(labelRef, CheckboxEndConstraint(checkboxRef))
        )
        Text(
            text = hint,
            color = AppTheme.colors.neutral.color600.value.toColor(),
            fontSize = 13.sp,
            modifier = Modifier.constrainAs(hintRef, LabelBelowCheckboxConstraint(checkboxRef, labelRef))
        )
    }
}
