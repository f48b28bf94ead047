/*
 * Shows the current unconditional and no-reply forwarding rules and lets the user build a new one
 * by picking always or if no reply, then a target (voicemail, a typed number or one of a
 * colleague's numbers), and saving. refreshForwards asks the profile view model to reload the
 * rules; it runs on start and on every override callback, and ForwardingContent reads the result
 * from profileViewModel.forwards. Display names for the current targets are resolved in
 * LaunchedEffects. The editing choices live in remembered state and in the fragment-level fields
 * that the click modifiers share, and saving is carried out by a modifier object that receives
 * this fragment and the state holders.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.reach.ReachForwardModel
import com.galvevik.vera.grid.reach.ReachStatusUpdateListener
import com.galvevik.vera.grid.roster.RosterUser
import com.ixlalio.umc.grid.compose.ui.activities.ColigoMainActivity
import com.ixlalio.umc.grid.compose.ui.components.NavigationAppBar
import com.ixlalio.umc.grid.compose.ui.components.rememberStatusBarTopPadding
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.ContactListViewModel
import com.ixlalio.umc.grid.compose.viewmodel.MyProfileViewModel
import com.ixlalio.umc.grid.compose.viewmodel.refreshForwardingRules
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Call forwarding through reach: always, or when there is no reply, to voicemail, a number or a
 * colleague's number; or off.
 */
class ColigoSettingsForwardingFragment : Fragment(R.layout.fragment_settings_coligo), ReachStatusUpdateListener {

    /**
     * Set from ColigoMainActivity in onCreate; it must be set before onStart subscribes.
     */
    lateinit var grid: Grid

    /**
     * Activity-scoped; its filteredUsers supply the colleague list in the picker.
     */
    internal val viewModel: ContactListViewModel by activityViewModels()

    /** The numbers of the colleague picked as target, the colleague's extension, and the number entry. */
    internal val _rosterNumbers: MutableState<List<String>> = mutableStateOf(emptyList())
    /**
     * Extension of the colleague last tapped, passed to RosterNumbers.collect to fill
     * _rosterNumbers.
     */
    internal val _ext: MutableState<String> = mutableStateOf("")
    /**
     * True while the typed-number field is shown; the voicemail and contacts choices set it back
     * to false, so only one entry method is open at a time.
     */
    internal val _showNumberPicker: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Activity-scoped holder of the forwards list that ForwardingContent reads.
     */
    private val profileViewModel: MyProfileViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        grid = (activity as ColigoMainActivity).grid
    }

    override fun onStart() {
        super.onStart()
        (activity as ColigoMainActivity).hideBottomNavigation()
        // The subscription lasts from onStart to onStop, so override callbacks trigger
        // refreshForwards only while the screen is started.
        grid.reachManager.subscribe(this)
        refreshForwards()
    }

    override fun onStop() {
        super.onStop()
        grid.reachManager.unsubscribe(this)
    }

    private fun refreshForwards() {
        // Runs on Dispatchers.IO in the fragment's lifecycle scope, not the view's; the reload and
        // the composable meet only through profileViewModel.forwards.
        lifecycleScope.launch(Dispatchers.IO) { profileViewModel.refreshForwardingRules(grid) }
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
                                title = stringResource(R.string.coligo_forwarding),
                                navigationIcon = {
                                    IconButton(onClick = { findNavController().navigateUp() }) {
                                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.content_description_back),
                                            tint = AppTheme.colors.neutral.color900.value.toColor())
                                    }
                                },
                            )
                        }
                    },
                ) { innerPadding ->
                    Column(modifier = Modifier.fillMaxSize().padding(innerPadding).verticalScroll(rememberScrollState())) {
                        ForwardingContent()
                    }
                }
            }
        }
    }

    @Composable
    private fun ForwardingContent() {
        // Each rule is the first forward of its type, or null when there is none, in which case
        // the off label is shown.
        val always = profileViewModel.forwards.firstOrNull { it.type == ReachForwardModel.FORWARD_TYPE.FORWARD_ON_UNCONDITIONAL }
        val ifNoReply = profileViewModel.forwards.firstOrNull { it.type == ReachForwardModel.FORWARD_TYPE.FORWARD_ON_NO_ANSWER_EXTERNAL }
        val timeout = profileViewModel.forwards.firstOrNull { it.type == ReachForwardModel.FORWARD_TYPE.FORWARD_ON_TIMEOUT }
        val alwaysText = remember { mutableStateOf("") }
        val ifNoReplyText = remember { mutableStateOf("") }
        // Keyed on the target value, so the name is resolved again only when that value changes; a
        // removed rule clears the text to empty, which renders as off.
        LaunchedEffect(always?.value) { if (always == null) alwaysText.value = "" else AlwaysValueNameResolver(this@ColigoSettingsForwardingFragment, always.value, alwaysText).resolve() }
        LaunchedEffect(ifNoReply?.value) { if (ifNoReply == null) ifNoReplyText.value = "" else IfNoReplyValueNameResolver(this@ColigoSettingsForwardingFragment, ifNoReply.value, ifNoReplyText).resolve() }

        // The starting mode follows whether a no-reply rule existed at first composition; remember
        // then keeps the user's choice across recompositions, even if forwards change.
        var noReplyMode by remember { mutableStateOf(ifNoReply != null) }
        // An empty target disables saving. "voicemail" marks the voicemail choice, and any other
        // text is a number.
        var target by remember { mutableStateOf("") }
        // The holder is created once and set to target on every recomposition, so the save
        // modifier, which receives the same object, gets the current target.
        val num = remember { Ref.ObjectRef<String>().apply { element = "" } }
        num.element = target
        val openContactPicker = remember { mutableStateOf(false) }
        val brandColor = AppTheme.colors.brand.color600.value.toColor()
        val textColor = AppTheme.colors.neutral.color900.value.toColor()
        val secondary = AppTheme.colors.neutral.color600.value.toColor()

        Column(modifier = Modifier.padding(16.dp)) {
            Text(stringResource(R.string.coligo_forward_always), color = secondary, style = MaterialTheme.typography.caption)
            Text(alwaysText.value.ifEmpty { stringResource(R.string.coligo_forward_off) }, color = textColor)
            Text(stringResource(R.string.coligo_forward_no_reply), color = secondary, style = MaterialTheme.typography.caption,
                modifier = Modifier.padding(top = 8.dp))
            Text(ifNoReplyText.value.ifEmpty { stringResource(R.string.coligo_forward_off) }, color = textColor)
            // The off button appears only while at least one rule exists; it clears the forward
            // override and then reloads the rules.
            if (always != null || ifNoReply != null) {
                TextButton(onClick = {
                    grid.reachManager.unsetForwardOverride()
                    refreshForwards()
                }) { Text(stringResource(R.string.coligo_forward_off), color = brandColor) }
            }
        }
        Divider(color = AppTheme.colors.neutral.color200.value.toColor())
        // Both the row and its radio button set the mode, so a tap anywhere on the row selects it.
        Row(modifier = Modifier.fillMaxWidth().clickable { noReplyMode = false }.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = !noReplyMode, onClick = { noReplyMode = false })
            Text(stringResource(R.string.coligo_forward_always), color = textColor)
        }
        Row(modifier = Modifier.fillMaxWidth().clickable { noReplyMode = true }.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = noReplyMode, onClick = { noReplyMode = true })
            Text(stringResource(R.string.coligo_forward_no_reply), color = textColor)
        }
        Divider(color = AppTheme.colors.neutral.color200.value.toColor())
        Text(
            stringResource(R.string.voicemail),
            modifier = VoicemailClickableModifier(true, null, null) {
                // Choosing voicemail also closes both the number field and the contact list.
                target = "voicemail"
                _showNumberPicker.value = false
                openContactPicker.value = false
            }(Modifier.fillMaxWidth()).padding(16.dp),
            color = if (target == "voicemail") brandColor else textColor,
        )
        Text(
            stringResource(R.string.coligo_forward_number),
            modifier = NumberClickableModifier(true, null, null) {
                // Opening the number field leaves target unchanged, so a number picked earlier
                // stays in it.
                _showNumberPicker.value = true
                openContactPicker.value = false
            }(Modifier.fillMaxWidth()).padding(16.dp),
            color = textColor,
        )
        if (_showNumberPicker.value) {
            OutlinedTextField(
                value = if (target == "voicemail") "" else target,
                onValueChange = { target = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                singleLine = true,
                label = { Text(stringResource(R.string.phone_number)) },
            )
        }
        Text(
            stringResource(R.string.contacts),
            modifier = ContactsClickableModifier(true, null, null) {
                openContactPicker.value = true
                _showNumberPicker.value = false
            }(Modifier.fillMaxWidth()).padding(16.dp),
            color = textColor,
        )
        if (openContactPicker.value) {
            // Works in two steps: while no numbers are collected the list shows colleagues, and
            // tapping one fills _rosterNumbers, which switches the list to that colleague's
            // numbers.
            if (_rosterNumbers.value.isEmpty()) {
                viewModel.filteredUsers.filterIsInstance<RosterUser>().forEach { user ->
                    Text(
                        user.getFieldValue(RosterUser.DISPLAY_NAME) ?: user.extension ?: "",
                        modifier = OnClickModifier(true, null, null) {
                            // The colleague's extension is stored in _ext and passed with an empty
                            // list to RosterNumbers.collect; the result replaces the colleague
                            // list on screen.
                            _ext.value = user.extension ?: ""
                            _rosterNumbers.value = RosterNumbers.collect(_ext.value, emptyList())
                        }(Modifier.fillMaxWidth()).padding(horizontal = 32.dp, vertical = 8.dp),
                        color = textColor,
                    )
                }
            } else {
                // Picking a number sets target directly, and the picked number is highlighted in
                // the brand colour.
                _rosterNumbers.value.forEach { number ->
                    Text(
                        number,
                        modifier = OnClickModifier(true, null, null) { target = number }(Modifier.fillMaxWidth())
                            .padding(horizontal = 32.dp, vertical = 8.dp),
                        color = if (target == number) brandColor else textColor,
                    )
                }
            }
        }
        // Saving is enabled only while target is not empty. In no-reply mode this passes a
        // FORWARD_ON_NO_ANSWER_EXTERNAL model for the target, and in always mode null, together
        // with the current timeout rule, this fragment, the target holder and the contact-picker
        // flag.
        Text(
            stringResource(R.string.coligo_save),
            modifier = ForwardSaveModifier(
                target.isNotEmpty(),
                null,
                null,
                if (noReplyMode) ReachForwardModel(ReachForwardModel.FORWARD_TYPE.FORWARD_ON_NO_ANSWER_EXTERNAL, target) else null,
                timeout,
                this,
                num,
                openContactPicker,
            )(Modifier.fillMaxWidth()).padding(16.dp),
            color = if (target.isNotEmpty()) brandColor else AppTheme.colors.neutral.color400.value.toColor(),
            style = MaterialTheme.typography.button,
        )
    }

    /**
     * Both override callbacks reload the rules; the status callbacks are unused here.
     */
    override fun onDeviceAndForwardOverrides() = refreshForwards()
    override fun onUpdateOverrides() = refreshForwards()
    override fun onStatusAdded(status: String?) {}
    override fun onStatusDeleted(status: String?) {}
    override fun onStatusStart(activeStatus: String?) {}
    override fun onStatusStop() {}
}
