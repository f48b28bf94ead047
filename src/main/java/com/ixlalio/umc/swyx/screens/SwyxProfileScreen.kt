/*
 * Renders the profile tab and the edit-profile screen of the swyx brand. Both screens read
 * LiveData and StateFlow values from SwyxProfileViewModel, and every user action goes back as a
 * view model call or a flag change. On the profile tab, the presence list, the caller ID dialog
 * and the forwarding row each go through their own view model. The edit screen changes only the
 * temporary status text (tempCustomPresenceState) and the picture-dialog flag until Save or Cancel
 * hands control to updateProfile or onCancel. The two screens share the private ProfileLine and
 * PictureOption rows.
 */
package com.ixlalio.umc.swyx.screens

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.AlertDialog
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.ixlalio.umc.calls.models.PhoneNumber
import com.ixlalio.umc.grid.compose.ui.screens.call.OngoingCallBannerScreen
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umc.swyx.fragment.SwyxEditProfileFragment
import com.ixlalio.umc.swyx.fragment.SwyxProfileFragmentDirections
import com.ixlalio.umc.swyx.model.SwyxPresenceOption
import com.ixlalio.umc.swyx.repository.SwyxCallerIdRepository
import com.ixlalio.umc.swyx.viewmodel.SwyxCallerIDViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxContactListViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxForwardingViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxProfileViewModel
import com.ixlalio.umc.utils.CallActionData
import com.ixlalio.umc.utils.NavigateTo
import network.NetworkViewModel

/**
 * The presence radio list draws these three options in this order. A presenceSelectedOption
 * holding any other SwyxPresenceOption leaves every radio unselected, because selection is a plain
 * equality test against each entry.
 */
private val selectablePresenceOptions = listOf(
    SwyxPresenceOption.Available,
    SwyxPresenceOption.Away,
    SwyxPresenceOption.DoNotDisturb,
)

/**
 * Profile tab: picture, name, status message and presence, own numbers, caller ID, call forwarding,
 * and the entries to edit the profile and to open the settings.
 */
@Composable
fun SwyxProfileContentFragment(
    viewModel: SwyxProfileViewModel,
    contactListViewModel: SwyxContactListViewModel,
    callerIDViewModel: SwyxCallerIDViewModel,
    networkViewModel: NetworkViewModel,
    navController: NavController,
    presenceViewModel: SwyxProfileViewModel,
    forwardingViewModel: SwyxForwardingViewModel,
    prefs: SharedPreferences?,
) {
    // The LiveData values start as "" or null until their first emission, so every text below
    // falls back to "" before it is shown.
    val context = LocalContext.current
    val isNetworkConnected by networkViewModel.networkStatus.collectAsState()
    val displayName by viewModel.displayName.observeAsState("")
    val email by viewModel.userEmail.observeAsState("")
    val status by viewModel.customPresenceState.observeAsState("")
    val imageUri by viewModel.imageUri.observeAsState()
    val permissions by viewModel.enabledProfilePermissions.collectAsState()
    val selectedCallerId by callerIDViewModel.selectedCallerIDKey.collectAsState()
    // This state is held with remember, so the personal information section starts expanded again
    // whenever this composable enters the composition anew.
    val personalInfoExpanded = remember { mutableStateOf(true) }
    // The effect is keyed on connectivity, so it restarts on every change. It fetches the presence
    // configuration on first composition while online and again after each reconnect, and does
    // nothing when the flag turns false.
    LaunchedEffect(isNetworkConnected) {
        if (isNetworkConnected) presenceViewModel.getPresenceConfiguration()
    }
    AppTheme(Brand.findBrandByBuildName("swyx")) {
        val textColor = AppTheme.colors.neutral.color900.value.toColor()
        val secondaryColor = AppTheme.colors.neutral.color600.value.toColor()
        val brandColor = AppTheme.colors.brand.color600.value.toColor()
        // The banner view model is scoped to the hosting activity, so the LocalContext cast
        // requires this screen to sit inside SwyxMainActivity. A different host throws
        // ClassCastException. Other screens that request CallBannerViewModel with the same
        // activity get the same instance.
        val callBannerViewModel = viewModel<CallBannerViewModel>(LocalContext.current as SwyxMainActivity)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.surface.base.value.toColor())
                .statusBarsPadding()
        ) {
            AppearOfflineTile()
            // When a call is in progress, a tap on the banner opens the in-call activity and then
            // clears the pending CallActionData action.
            if (callBannerViewModel.isCallOngoing) {
                OngoingCallBannerScreen(
                    onClick = {
                        NavigateTo.inCallActivity(context)
                        CallActionData.removeAction()
                    },
                    ongoingCallViewModel = callBannerViewModel
                )
            }
            // The title has weight(1f) and takes the leftover width, which pushes the edit and
            // settings buttons to the end of the row.
            Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.nickel_tour_profile), color = textColor, fontSize = 20.sp, modifier = Modifier.weight(1f))
                IconButton(onClick = { navController.navigate(SwyxProfileFragmentDirections.actionFragmentProfileToFragmentEditProfile()) }) {
                    Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.profile_edit), tint = brandColor)
                }
                IconButton(onClick = { navController.navigate(SwyxProfileFragmentDirections.actionFragmentProfileToFragmentSettings()) }) {
                    Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.settings), tint = brandColor)
                }
            }
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The avatar shows presence through viewModel.presenceAvatarOption. The
                        // radio list below reads and writes presenceViewModel, so both are passed
                        // in separately.
                        SwyxAvatar(displayName ?: "", imageUri?.toString() ?: "", viewModel.presenceAvatarOption.value, 96)
                        Spacer(Modifier.height(12.dp))
                        Text(displayName ?: "", color = textColor, fontSize = 22.sp, textAlign = TextAlign.Center)
                        // The email and status lines are left out entirely when null or empty, so
                        // the header shrinks rather than showing blank rows.
                        if (!email.isNullOrEmpty()) Text(email ?: "", color = secondaryColor, fontSize = 14.sp)
                        if (!status.isNullOrEmpty()) Text(status ?: "", color = secondaryColor, fontSize = 14.sp)
                    }
                    Divider(color = AppTheme.colors.neutral.color100.value.toColor())
                }
                // Offline, the row click is disabled and so is the radio. Because the RadioButton
                // has onClick = null, it only displays state and the whole row handles the tap
                // that calls updatePresenceSelectedOption.
                items(selectablePresenceOptions) { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = isNetworkConnected) { presenceViewModel.updatePresenceSelectedOption(option) }
                            .padding(horizontal = 16.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = presenceViewModel.presenceSelectedOption.value == option,
                            onClick = null,
                            enabled = isNetworkConnected,
                            colors = RadioButtonDefaults.colors(selectedColor = option.color)
                        )
                        Text(stringResource(option.displayNameResource), color = textColor, modifier = Modifier.padding(start = 12.dp))
                    }
                }
                item {
                    Divider(color = AppTheme.colors.neutral.color100.value.toColor())
                    ProfileLine(
                        label = stringResource(R.string.caller_id),
                        value = if (selectedCallerId == SwyxCallerIdRepository.HIDDEN_KEY) stringResource(R.string.hidden) else selectedCallerId,
                        onClick = SetShowCallerIdDialogAction(viewModel, isNetworkConnected)
                    )
                    // The forwarding row appears only when enabledProfilePermissions is non-empty
                    // and isForwardingEnabled() is true. Its value reuses the generic on/off
                    // strings.
                    if (permissions.isNotEmpty() && viewModel.isForwardingEnabled()) {
                        val forwardingOn = forwardingViewModel.showForwardingOnBottomBar.value
                        ProfileLine(
                            label = stringResource(R.string.call_forwarding),
                            value = stringResource(if (forwardingOn) R.string.settings_chat_notifications_on else R.string.settings_chat_notifications_off),
                            onClick = {
                                navController.navigate(SwyxProfileFragmentDirections.actionFragmentProfileToFragmentSwyxSettingsForwarding())
                            }
                        )
                    }
                    // Tapping the header flips personalInfoExpanded through
                    // TogglePersonalInfoExpandedAction. The arrow points up while the section is
                    // open.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = TogglePersonalInfoExpandedAction(personalInfoExpanded))
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(stringResource(R.string.personal_information), color = textColor, modifier = Modifier.weight(1f))
                        Icon(
                            if (personalInfoExpanded.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                            contentDescription = null,
                            tint = secondaryColor
                        )
                    }
                }
                // When collapsed, the number and fax items are not emitted into the LazyColumn at
                // all, not just hidden.
                if (personalInfoExpanded.value) {
                    // listOfNotNull drops a missing main extension or main number. The order is
                    // extension, main number, then hidden numbers. With no extension, a main
                    // number and two hidden numbers, three rows are shown.
                    val numbers = listOfNotNull(viewModel.mainExtension.value, viewModel.mainNumber.value) +
                        viewModel.hiddenNumbers.toList()
                    items(numbers) { number: PhoneNumber ->
                        ProfileLine(label = number.label, value = number.number, onClick = null)
                    }
                    // Each fax string gets its own row with the fixed label "Fax". The rows have
                    // no click action.
                    items(viewModel.faxNumbersList.toList()) { fax ->
                        ProfileLine(label = "Fax", value = fax, onClick = null)
                    }
                }
            }
        }
        // The dialog sits outside the Column, so it overlays the whole screen while
        // showCallerIDDialog is true. Picking an option only saves the key; the flag is cleared
        // only through onDismiss.
        if (viewModel.showCallerIDDialog) {
            SwyxCallerIdDialog(
                callerIDViewModel = callerIDViewModel,
                selectedKey = selectedCallerId,
                onOptionSelected = { callerIDViewModel.saveSelectedCallerIDKey(it) },
                onDismiss = { viewModel.showCallerIDDialog = false }
            )
        }
    }
}

/**
 * Edit profile: change or remove the picture and edit the status message, then save or cancel.
 */
@Composable
fun SwyxEditProfileContentFragment(
    viewModel: SwyxProfileViewModel,
    navController: NavController,
    fragment: SwyxEditProfileFragment,
) {
    // imageFileId identifies the stored picture, and the remove option below depends on it being
    // non-empty.
    val displayName by viewModel.displayName.observeAsState("")
    val imageUri by viewModel.imageUri.observeAsState()
    val imageFileId by viewModel.imageFileId.observeAsState("")
    // Edits go only into tempCustomPresenceState. The live customPresenceState shown on the
    // profile tab is not written here.
    val statusText by viewModel.tempCustomPresenceState.observeAsState("")
    val canSave by viewModel.canSaveChanges.collectAsState()
    val isChanged by viewModel.isProfileDataChanged.collectAsState()
    // The keyboard controller and focus manager feed both the scroll effect and the tap handler
    // below.
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    // The effect is keyed on listState, which rememberLazyListState keeps across recompositions,
    // so it starts once while this screen stays composed.
    LaunchedEffect(listState) {
        SwyxEditProfileScrollHideEffect(listState, keyboardController)
    }
    AppTheme(Brand.findBrandByBuildName("swyx")) {
        val textColor = AppTheme.colors.neutral.color900.value.toColor()
        val brandColor = AppTheme.colors.brand.color600.value.toColor()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.surface.base.value.toColor())
                .statusBarsPadding()
                .pointerInput(Unit) { SwyxEditProfileTapGestureHandler(keyboardController, focusManager) }
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // onCancel runs before navigateUp, so the view model handles the cancel before
                // this screen is popped.
                TextButton(onClick = {
                    viewModel.onCancel()
                    navController.navigateUp()
                }) {
                    Text(stringResource(R.string.cancel), color = AppTheme.colors.neutral.color600.value.toColor())
                }
                Text(
                    stringResource(R.string.profile_edit),
                    color = textColor,
                    fontSize = 18.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
                // Save needs both canSaveChanges and isProfileDataChanged to be true. The label
                // colour follows the same condition, so a disabled button uses the neutral colour.
                TextButton(
                    enabled = canSave && isChanged,
                    onClick = { viewModel.updateProfile(navController) }
                ) {
                    Text(stringResource(R.string.profile_save), color = if (canSave && isChanged) brandColor else AppTheme.colors.neutral.color300.value.toColor())
                }
            }
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        SwyxAvatar(displayName ?: "", imageUri?.toString() ?: "", null, 96)
                        // Change picture appears if either uploading or removing is allowed. The
                        // dialog then offers only the options that are allowed.
                        if (viewModel.isUploadProfilePictureEnabled() || viewModel.isRemoveProfilePictureEnabled()) {
                            TextButton(onClick = { viewModel.showChangeImageFragment = true }) {
                                Text(stringResource(R.string.profile_change_picture), color = brandColor)
                            }
                        }
                        Text(displayName ?: "", color = textColor, fontSize = 20.sp)
                    }
                }
                item {
                    OutlinedTextField(
                        value = statusText ?: "",
                        onValueChange = {
                            viewModel.tempCustomPresenceState.value = it
                            viewModel.canSave(it)
                            viewModel.isProfileDataChanged()
                        },
                        label = { Text(stringResource(R.string.status_message)) },
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        colors = TextFieldDefaults.outlinedTextFieldColors(
                            textColor = textColor,
                            focusedBorderColor = brandColor,
                            focusedLabelColor = brandColor,
                            cursorColor = brandColor
                        )
                    )
                }
            }
        }
        // Each option clears showChangeImageFragment before acting, so the dialog closes whether
        // or not the camera, picker or removal succeeds.
        if (viewModel.showChangeImageFragment) {
            AlertDialog(
                onDismissRequest = { viewModel.showChangeImageFragment = false },
                title = { Text(stringResource(R.string.profile_change_picture)) },
                text = {
                    Column {
                        // Camera and gallery are offered together, and only when uploading is
                        // allowed.
                        if (viewModel.isUploadProfilePictureEnabled()) {
                            PictureOption(stringResource(R.string.profile_picture_camera)) {
                                viewModel.showChangeImageFragment = false
                                fragment.openCamera()
                            }
                            PictureOption(stringResource(R.string.profile_picture_gallery)) {
                                viewModel.showChangeImageFragment = false
                                fragment.openPhotoPicker()
                            }
                        }
                        // Remove needs permission and a non-empty imageFileId. With upload
                        // disabled and no stored picture, the dialog shows nothing but Cancel.
                        if (viewModel.isRemoveProfilePictureEnabled() && !imageFileId.isNullOrEmpty()) {
                            PictureOption(stringResource(R.string.profile_picture_remove)) {
                                viewModel.showChangeImageFragment = false
                                viewModel.removeAvatar(imageFileId ?: "")
                            }
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = { viewModel.showChangeImageFragment = false }) {
                        Text(stringResource(R.string.cancel), color = AppTheme.colors.neutral.color600.value.toColor())
                    }
                }
            )
        }
    }
}

/**
 * A dialog choice: full-width clickable text with 12dp vertical padding, which gives a larger tap
 * target.
 */
@Composable
private fun PictureOption(label: String, onClick: () -> Unit) {
    Text(
        text = label,
        color = AppTheme.colors.neutral.color900.value.toColor(),
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp)
    )
}

/**
 * A two-line label/value row. Passing a null onClick disables the click, which is how the number
 * and fax rows stay inert.
 */
@Composable
private fun ProfileLine(label: String, value: String, onClick: (() -> Unit)?) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        Text(label, color = AppTheme.colors.neutral.color600.value.toColor(), fontSize = 13.sp)
        Text(value, color = AppTheme.colors.neutral.color900.value.toColor(), fontSize = 16.sp)
    }
}
