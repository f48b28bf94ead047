/*
 * Builds the two Compose screens for the user's own profile: a display screen and an editor for
 * personal phone numbers and emails. The display screen reads LiveData and StateFlow values from
 * MyProfileViewModel and NetworkViewModel. It counts as connected only when both the device and
 * the grid are connected, and it lists personal entries only when that section is expanded. The
 * editor works on the view model's temporary phone and email lists. Each ContactFieldComponent row
 * validates its text with phoneFVLProfile or emailFVLProfile and writes it back into those lists,
 * and saving stays disabled until every entry passes. Saving turns both lists into JSON on the
 * profile, hands it to the grid's profile manager and reloads the view model from the same
 * strings.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import android.content.SharedPreferences
import android.util.Patterns
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.AlertDialog
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.profile.Profile
import com.galvevik.vera.grid.settings.SettingsStateProvider
import com.google.gson.Gson
import com.ixlalio.umc.grid.compose.ui.components.AvatarWithPresence
import com.ixlalio.umc.grid.compose.ui.components.NavigationAppBar
import com.ixlalio.umc.grid.compose.ui.components.noRippleClickable
import com.ixlalio.umc.grid.compose.ui.components.rememberStatusBarTopPadding
import com.ixlalio.umc.grid.compose.ui.fragments.ColigoEditProfileFragment
import com.ixlalio.umc.grid.compose.ui.fragments.ColigoProfileFragmentDirections
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.ColigoSheetOverlayViewModel
import com.ixlalio.umc.grid.compose.viewmodel.ContactListViewModel
import com.ixlalio.umc.grid.compose.viewmodel.DataViewModel
import com.ixlalio.umc.grid.compose.viewmodel.MyProfileViewModel
import com.ixlalio.umc.grid.compose.viewmodel.findByLabel
import com.ixlalio.umc.utils.NetworkState
import network.NetworkViewModel

/**
 * The profile tab of the grid build: the user's own card, reach status, the devices calls ring
 * on, caller ID, forwarding and queues, and the personal phone numbers and emails.
 */
@Composable
fun ProfileContentFragment(
    grid: Grid,
    navController: NavController,
    sharedPreferences: SharedPreferences,
    profileViewModel: MyProfileViewModel,
    dataViewModel: DataViewModel,
    networkViewModel: NetworkViewModel,
    sheetOverlayViewModel: ColigoSheetOverlayViewModel,
    contactListViewModel: ContactListViewModel,
    onEnableOverride: (String) -> Unit,
    onDisableOverride: (String) -> Unit,
    onDisableOverrideSettings: () -> Unit,
    onUnsetReachStatusOverride: () -> Unit,
    onShomifyClick: () -> Unit,
) {
    val context = LocalContext.current
    // observeAsState yields null until the LiveData has emitted a value, so each of these falls
    // back to an empty string and the Text calls below never receive null.
    val displayName = profileViewModel.displayName.observeAsState().value ?: ""
    val jobTitle = profileViewModel.jobTitle.observeAsState().value ?: ""
    val extension = profileViewModel.extension.observeAsState().value ?: ""
    val avatar = profileViewModel.avatar.observeAsState().value ?: ""
    val callerID = profileViewModel.callerID.observeAsState().value ?: ""
    val gridState by profileViewModel.networkState.collectAsState()
    val deviceOnline by networkViewModel.networkStatus.collectAsState()
    // Both conditions must hold. For example, the device online with gridState anything other than
    // NETWORK_CONNECTED still counts as offline, which shows the banner and makes the forwarding
    // and queues rows ignore taps.
    val networkConnected = deviceOnline && gridState == NetworkState.NETWORK_CONNECTED
    val activeStatus by profileViewModel.activeStatus.collectAsState()
    val manualOverride by profileViewModel.manualOverride.collectAsState()
    val statusOverrideExpireTime by profileViewModel.statusOverrideExpireTime.collectAsState()
    val personalInfoExpanded = rememberSaveable { mutableStateOf(false) }
    // A collection keyed by device name: the membership checks on "softphone", "mobile" and
    // "fixed" decide each checkmark, and a non-empty collection shows the devices reset button.
    val devices = profileViewModel.devicesOverride

    // The theme is fixed to the brand looked up by a constant build name, so every AppTheme.colors
    // read inside this block uses that brand's palette.
    AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
        val brandColor = AppTheme.colors.brand.color600.value.toColor()
        Scaffold(
            backgroundColor = AppTheme.colors.surface.base.value.toColor(),
            topBar = {
                Column(modifier = Modifier.padding(top = rememberStatusBarTopPadding())) {
                    NavigationAppBar(
                        title = stringResource(R.string.coligo_profile),
                        showNavigationIcon = false,
                        actions = {
                            if (SettingsStateProvider.INSTANCE.settings?.isShomiEnabled == true) {
                                IconButton(onClick = onShomifyClick) {
                                    Icon(painterResource(R.drawable.icon_ai_document), stringResource(R.string.shomi), tint = brandColor)
                                }
                            }
                            IconButton(onClick = {
                                navController.navigate(ColigoProfileFragmentDirections.actionFragmentProfileToFragmentEditProfile())
                            }) {
                                Icon(Icons.Default.Edit, stringResource(R.string.coligo_edit), tint = brandColor)
                            }
                            IconButton(onClick = {
                                navController.navigate(ColigoProfileFragmentDirections.actionFragmentProfileToFragmentSettings())
                            }) {
                                Icon(Icons.Default.Settings, stringResource(R.string.settings), tint = brandColor)
                            }
                        },
                    )
                }
            },
        ) { innerPadding ->
            LazyColumn(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                item {
                    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        AvatarWithPresence(avatar = avatar, size = 64.dp, showPresence = false)
                        Spacer(Modifier.width(16.dp))
                        Column {
                            Text(displayName, color = AppTheme.colors.neutral.color900.value.toColor(), style = MaterialTheme.typography.h6)
                            // Empty values are dropped so no blank line is drawn. For example,
                            // jobTitle "" with extension "204" shows the single line "204".
                            listOf(jobTitle, extension).filter { it.isNotEmpty() }.forEach {
                                Text(it, color = AppTheme.colors.neutral.color600.value.toColor(), style = MaterialTheme.typography.body2)
                            }
                        }
                    }
                    if (!networkConnected) {
                        Text(
                            stringResource(R.string.banner_no_connection),
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = AppTheme.colors.system.colorError.main.value.toColor(),
                            style = MaterialTheme.typography.body2,
                        )
                    }
                    SectionTitle(stringResource(R.string.coligo_reach_status))
                    // The subtitle appears only under a manual override with a non-empty expiry
                    // time. The elvis inside the string argument only satisfies the nullable type,
                    // since the check has already excluded null.
                    ProfileRow(
                        title = activeStatus,
                        subtitle = if (manualOverride && !statusOverrideExpireTime.isNullOrEmpty())
                            stringResource(R.string.coligo_status_until, statusOverrideExpireTime ?: "") else null,
                        onClick = OpenReachStatus(profileViewModel, networkConnected, navController),
                    )
                    // This reset button is offered only while a manual override is active, so the
                    // callback is never reachable without one.
                    if (manualOverride) {
                        TextButton(onClick = onUnsetReachStatusOverride, modifier = Modifier.padding(horizontal = 8.dp)) {
                            Text(stringResource(R.string.coligo_status_reset), color = brandColor)
                        }
                    }
                    SectionTitle(stringResource(R.string.coligo_devices))
                    DeviceRow(
                        stringResource(R.string.coligo_softphone), R.drawable.devices, "softphone" in devices, profileViewModel.isSoftPhoneEnabled,
                        SoftPhoneDeviceClickAction(profileViewModel, devices, onDisableOverride, onEnableOverride, context),
                    )
                    DeviceRow(
                        stringResource(R.string.phone_number_mobile), R.drawable.mobile, "mobile" in devices, profileViewModel.isMobileEnabled,
                        MobileDeviceClickAction(profileViewModel, devices, onDisableOverride, onEnableOverride, context),
                    )
                    DeviceRow(
                        stringResource(R.string.deskphone), R.drawable.deskphone, "fixed" in devices, profileViewModel.isDeskPhoneEnabled,
                        DeskPhoneDeviceClickAction(profileViewModel, devices, onDisableOverride, onEnableOverride, context),
                    )
                    // Shown only while at least one device override exists; the same reset label
                    // as the reach-status button is reused here.
                    if (devices.isNotEmpty()) {
                        TextButton(onClick = onDisableOverrideSettings, modifier = Modifier.padding(horizontal = 8.dp)) {
                            Text(stringResource(R.string.coligo_status_reset), color = brandColor)
                        }
                    }
                    Divider(color = AppTheme.colors.neutral.color200.value.toColor())
                    ProfileRow(stringResource(R.string.caller_id), callerID, OpenCallerIdSettings(networkConnected, navController))
                    // The row stays clickable while offline, but the lambda navigates only when
                    // networkConnected is true, so offline taps do nothing.
                    ProfileRow(stringResource(R.string.coligo_forwarding), null) {
                        if (networkConnected) navController.navigate(ColigoProfileFragmentDirections.actionFragmentProfileToFragmentSettingsForwarding())
                    }
                    ProfileRow(stringResource(R.string.coligo_queues), null) {
                        if (networkConnected) navController.navigate(ColigoProfileFragmentDirections.actionFragmentProfileToFragmentQueues())
                    }
                    Divider(color = AppTheme.colors.neutral.color200.value.toColor())
                    // personalInfoExpanded was created with rememberSaveable, so the open or
                    // closed state of this section survives configuration changes.
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(onClick = TogglePersonalInfoExpanded(personalInfoExpanded))
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(stringResource(R.string.coligo_profile), modifier = Modifier.weight(1f),
                            color = AppTheme.colors.neutral.color900.value.toColor(), style = MaterialTheme.typography.subtitle1)
                        Icon(
                            if (personalInfoExpanded.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                            contentDescription = null, tint = brandColor,
                        )
                    }
                }
                // Entries are emitted as separate lazy items outside the first item block, so only
                // visible rows are composed. The counts are read from the view model lists at
                // composition time.
                if (personalInfoExpanded.value) {
                    items(profileViewModel.phoneNumberList.size) { index ->
                        val phone = profileViewModel.phoneNumberList[index]
                        // The stored label is matched against the phone label options. An unknown
                        // label gives null, and the row falls back to the generic phone number
                        // string.
                        val label = MyProfileViewModel.ActionType.ADD_PHONE.type.toList().findByLabel(phone.label)?.getString(context)
                        ProfileRow(label ?: stringResource(R.string.phone_number), phone.number, null)
                    }
                    items(profileViewModel.emailList.size) { index ->
                        val email = profileViewModel.emailList[index]
                        val label = MyProfileViewModel.ActionType.ADD_EMAIL.type.toList().findByLabel(email.label)?.getString(context)
                        ProfileRow(label ?: stringResource(R.string.email), email.email, null)
                    }
                }
            }
        }
    }
}

/**
 * Small grey caption heading that separates the groups in the profile list.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        title,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        color = AppTheme.colors.neutral.color600.value.toColor(),
        style = MaterialTheme.typography.caption,
    )
}

/**
 * Passing null for onClick leaves the row without a click modifier, so it gets no ripple and no
 * tap handling. This is how the personal number and email rows stay inert.
 */
@Composable
private fun ProfileRow(title: String, subtitle: String?, onClick: (() -> Unit)?) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(title, color = AppTheme.colors.neutral.color900.value.toColor(), style = MaterialTheme.typography.body1)
        // Both null and empty subtitles are skipped, so an empty callerID shows only the title.
        if (!subtitle.isNullOrEmpty()) {
            Text(subtitle, color = AppTheme.colors.neutral.color600.value.toColor(), style = MaterialTheme.typography.body2)
        }
    }
}

/** A device calls can ring on; a tap toggles it, disabled devices ignore the tap. */
@Composable
private fun DeviceRow(title: String, icon: Int, active: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // enabled only picks the colour (neutral 900 versus 400). The click modifier below is attached
    // for every value of enabled, so ignoring a tap on a disabled device has to happen inside
    // onClick.
    val color = if (enabled) AppTheme.colors.neutral.color900.value.toColor() else AppTheme.colors.neutral.color400.value.toColor()
    Row(
        modifier = Modifier.fillMaxWidth().noRippleClickable(onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(24.dp), tint = color)
        Spacer(Modifier.width(12.dp))
        Text(title, modifier = Modifier.weight(1f), color = color, style = MaterialTheme.typography.body1)
        // The checkmark marks a device named in the override collection, independently of enabled.
        if (active) {
            Icon(painterResource(R.drawable.ic_icon_action_checkmark), contentDescription = null,
                tint = AppTheme.colors.brand.color600.value.toColor())
        }
    }
}

/** True for a plausible email address. */
fun emailFVLProfile(value: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches()

/** True for a plausible phone number: digits with an optional leading plus and separators. */
fun phoneFVLProfile(value: String): Boolean {
    // Surrounding whitespace is ignored for validation only; the caller still stores the untrimmed
    // text.
    val trimmed = value.trim()
    // Three checks must all pass. Empty input is rejected first. Then the trimmed text must match
    // Android's phone pattern, and it must contain at least three digits. For example, "1-2" is
    // rejected by the digit count because it holds only two digits.
    return trimmed.isNotEmpty() && Patterns.PHONE.matcher(trimmed).matches() && trimmed.count { it.isDigit() } >= 3
}

/**
 * Edits the user's own phone numbers and emails on the view model's temporary lists and saves
 * them to the profile; the avatar can be replaced from the camera or the gallery.
 */
@Composable
fun EditProfileContentFragment(
    viewModel: MyProfileViewModel,
    navController: NavController,
    fragment: ColigoEditProfileFragment,
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    val avatar = viewModel.avatar.observeAsState().value ?: ""
    val displayName = viewModel.displayName.observeAsState().value ?: ""
    val jobTitle = viewModel.jobTitle.observeAsState().value ?: ""
    // Changing this value restarts the LaunchedEffect below. Setting it to the value it already
    // holds does not restart the effect, because the key does not change.
    var actionType by remember { mutableStateOf<MyProfileViewModel.ActionType?>(null) }
    var imageDialog by remember { mutableStateOf(false) }
    // Set by the add-phone button; while true, the last phone row asks for focus. The email flag
    // below works the same way for the email rows.
    val focusNewPhone = remember { mutableStateOf(false) }
    val focusNewEmail = remember { mutableStateOf(false) }
    val phoneOptions = MyProfileViewModel.ActionType.ADD_PHONE.type.toList()
    val emailOptions = MyProfileViewModel.ActionType.ADD_EMAIL.type.toList()

    // runProfileAction receives a setter, so it can change actionType itself, which relaunches
    // this effect with the new key.
    LaunchedEffect(actionType) { runProfileAction(actionType, viewModel) { actionType = it } }
    // Keyed on the remembered list state, so this effect starts once and keeps running for the
    // life of that state.
    LaunchedEffect(listState) { dismissKeyboardOnScroll(listState, keyboardController) }

    // Empty lists count as valid because all on an empty list is true. A blank entry fails,
    // because phoneFVLProfile rejects empty text, so a freshly added empty row disables saving
    // even though the row itself shows no error.
    val valid = viewModel.tempPhoneNumberList.all { phoneFVLProfile(it.number) } &&
        viewModel.tempEmailList.all { emailFVLProfile(it.email) }

    AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
        val brandColor = AppTheme.colors.brand.color600.value.toColor()
        // The Unit key installs the tap handler once; it is not restarted on recomposition.
        Scaffold(
            backgroundColor = AppTheme.colors.surface.base.value.toColor(),
            modifier = Modifier.pointerInput(Unit, TapToDismissKeyboard(keyboardController, focusManager)),
            topBar = {
                Column(modifier = Modifier.padding(top = rememberStatusBarTopPadding())) {
                    NavigationAppBar(
                        title = stringResource(R.string.coligo_edit),
                        navigationIcon = {
                            IconButton(
                                onClick = {
                                    // Leaving without saving puts the saved numbers and emails back.
                                    viewModel.updateTempLists()
                                    navController.navigateUp()
                                },
                                content = ComposableSingletons.EditMyProfileScreenKt.discardChangesIcon,
                            )
                        },
                        actions = {
                            IconButton(
                                enabled = valid,
                                onClick = {
                                    saveProfile(fragment, viewModel)
                                    viewModel.setEditMode(false)
                                    navController.navigateUp()
                                },
                            ) {
                                Icon(Icons.Default.Check, stringResource(R.string.coligo_save),
                                    tint = if (valid) brandColor else AppTheme.colors.neutral.color400.value.toColor())
                            }
                        },
                    )
                }
            },
        ) { innerPadding ->
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                item {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        AvatarWithPresence(avatar = avatar, size = 80.dp, showPresence = false)
                        TextButton(onClick = { imageDialog = true }) {
                            Text(stringResource(R.string.coligo_change_image), color = brandColor)
                        }
                        Text(displayName, color = AppTheme.colors.neutral.color900.value.toColor(), style = MaterialTheme.typography.h6)
                        if (jobTitle.isNotEmpty()) {
                            Text(jobTitle, color = AppTheme.colors.neutral.color600.value.toColor(), style = MaterialTheme.typography.body2)
                        }
                    }
                }
                items(viewModel.tempPhoneNumberList.size) { index ->
                    val phoneNumber = viewModel.tempPhoneNumberList[index]
                    // Local text is remembered per number and position, so it resets whenever the
                    // view model's number at this index changes or the row shifts to another
                    // index.
                    val (phone, setPhone) = remember(phoneNumber.number, index) { mutableStateOf(phoneNumber.number) }
                    val focusRequester = remember { FocusRequester() }
                    ContactFieldComponent(
                        phoneViewModel = viewModel,
                        fieldName = stringResource(R.string.phone_number),
                        fieldValue = phone,
                        options = phoneOptions,
                        selectedDialogType = phoneOptions.findByLabel(phoneNumber.label),
                        valueChanged = { newValue ->
                            if (!phoneFVLProfile(newValue)) {
                                viewModel.updatePhoneValidity(index, false)
                                viewModel.updatePhoneError(index, context.getString(R.string.coligo_phone_number_format_error))
                            } else {
                                viewModel.updatePhoneValidity(index, true)
                                viewModel.updatePhoneError(index, "")
                            }
                            setPhone(newValue)
                            viewModel.updateTempPhoneNumber(index, newValue)
                            viewModel.checkPhoneNumberChanged()
                        },
                        onEditingFinished = { newValue ->
                            setPhone(newValue)
                            viewModel.updateTempPhoneNumber(index, newValue)
                            viewModel.checkPhoneNumberChanged()
                        },
                        onRemoval = RemovePhoneNumber(viewModel, index),
                        focusRequester = focusRequester,
                        requestFocus = index == viewModel.tempPhoneNumberList.lastIndex && focusNewPhone.value,
                        invalidInputMessage = stringResource(R.string.coligo_phone_number_format_error),
                        isValid = phone.isEmpty() || phoneFVLProfile(phone),
                        onLabelSelected = PhoneLabelSelected(viewModel, index, phone, context),
                    )
                }
                item {
                    TextButton(onClick = {
                        focusNewPhone.value = true
                        actionType = MyProfileViewModel.ActionType.ADD_PHONE
                    }, modifier = Modifier.padding(horizontal = 8.dp)) {
                        Text(stringResource(R.string.coligo_add_phone), color = brandColor)
                    }
                }
                items(viewModel.tempEmailList.size) { index ->
                    val email = viewModel.tempEmailList[index]
                    // Same per-value and per-index keying as for phone numbers, so the local email
                    // text follows the temporary list.
                    val (emailValue, setEmailValue) = remember(email.email, index) { mutableStateOf(email.email) }
                    val focusRequester = remember { FocusRequester() }
                    ContactFieldComponent(
                        phoneViewModel = viewModel,
                        fieldName = stringResource(R.string.email),
                        fieldValue = emailValue,
                        options = emailOptions,
                        selectedDialogType = emailOptions.findByLabel(email.label),
                        valueChanged = { newValue ->
                            if (!emailFVLProfile(newValue)) {
                                viewModel.updateEmailValidity(index, false)
                                viewModel.updateEmailError(index, context.getString(R.string.coligo_email_format_error))
                            } else {
                                viewModel.updateEmailValidity(index, true)
                                viewModel.updateEmailError(index, "")
                            }
                            setEmailValue(newValue)
                            viewModel.updateTempEmail(index, newValue)
                            viewModel.checkEmailAddressChanged()
                        },
                        onEditingFinished = { newValue ->
                            setEmailValue(newValue)
                            viewModel.updateTempEmail(index, newValue)
                            viewModel.checkEmailAddressChanged()
                        },
                        onRemoval = {
                            viewModel.removeEmail(index)
                            viewModel.isProfileDataChanged()
                        },
                        focusRequester = focusRequester,
                        requestFocus = index == viewModel.tempEmailList.lastIndex && focusNewEmail.value,
                        invalidInputMessage = stringResource(R.string.coligo_email_format_error),
                        isValid = emailValue.isEmpty() || emailFVLProfile(emailValue),
                        onLabelSelected = EmailLabelSelected(viewModel, index, emailValue, context),
                    )
                }
                item {
                    TextButton(onClick = {
                        focusNewEmail.value = true
                        actionType = MyProfileViewModel.ActionType.ADD_EMAIL
                    }, modifier = Modifier.padding(horizontal = 8.dp)) {
                        Text(stringResource(R.string.coligo_add_email), color = brandColor)
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
        // The dialog opens from either the local flag or the view model flag. Every exit path
        // clears both flags, so neither one can reopen it on the next composition.
        if (imageDialog || viewModel.showChangeImageFragment) {
            AlertDialog(
                onDismissRequest = {
                    imageDialog = false
                    viewModel.showChangeImageFragment = false
                },
                title = { Text(stringResource(R.string.coligo_change_image)) },
                buttons = {
                    Column(modifier = Modifier.padding(8.dp)) {
                        // Both flags are cleared before the camera opens, so the dialog is already
                        // gone when the picker result comes back.
                        TextButton(onClick = { imageDialog = false; viewModel.showChangeImageFragment = false; fragment.openCamera() }) {
                            Text(stringResource(R.string.coligo_take_photo), color = brandColorOf())
                        }
                        TextButton(onClick = { imageDialog = false; viewModel.showChangeImageFragment = false; fragment.openPhotoPicker() }) {
                            Text(stringResource(R.string.coligo_choose_photo), color = brandColorOf())
                        }
                    }
                },
            )
        }
    }
}

/**
 * Must be composable because it reads AppTheme.colors, which is only available inside composition,
 * such as in the dialog's button lambdas.
 */
@Composable
private fun brandColorOf() = AppTheme.colors.brand.color600.value.toColor()

/** Writes the edited numbers and emails to the user's profile on the grid. */
private fun saveProfile(fragment: ColigoEditProfileFragment, viewModel: MyProfileViewModel) {
    // When no grid can be obtained, the function returns without writing anything. The caller
    // still clears edit mode and navigates up afterwards.
    val grid = com.galvevik.vera.grid.GridProvider.INSTANCE.obtain(fragment.requireContext()) ?: return
    // Without a loaded profile, a new Profile is filled with only these two fields before it is
    // stored.
    val profile = viewModel.profileInstance ?: Profile()
    val gson = Gson()
    // toList takes a copy of the current entries, which Gson turns into a JSON array string stored
    // on the profile.
    profile.phone = gson.toJson(viewModel.tempPhoneNumberList.toList())
    profile.email = gson.toJson(viewModel.tempEmailList.toList())
    // The view model is then reloaded from the same JSON strings that were stored, so its lists
    // match what was saved.
    grid.profileManager.setProfile(profile)
    viewModel.updatePhoneNumbers(profile.phone)
    viewModel.updateEmails(profile.email)
}

/**
 * One editable number or email: its label (chosen from [options]), the value, and a remove
 * button. The error shows while the value is not valid.
 */
@Composable
fun ContactFieldComponent(
    phoneViewModel: MyProfileViewModel,
    fieldName: String,
    fieldValue: String,
    options: List<MyProfileViewModel.DialogType>,
    selectedDialogType: MyProfileViewModel.DialogType?,
    valueChanged: (String) -> Unit,
    onEditingFinished: (String) -> Unit,
    onRemoval: () -> Unit,
    focusRequester: FocusRequester,
    requestFocus: Boolean,
    invalidInputMessage: String,
    isValid: Boolean = true,
    onLabelSelected: (MyProfileViewModel.DialogType) -> Unit = {},
) {
    val context = LocalContext.current
    var labelMenu by remember { mutableStateOf(false) }
    // Remembers whether the field held focus, so the editing-finished callback fires only on a
    // focused-to-unfocused change. The first focus callback after attach does not trigger it.
    var focused by remember { mutableStateOf(false) }
    val invalid = !isValid

    // Keyed on requestFocus, so focus is requested once each time the flag turns true, not on
    // every recomposition.
    LaunchedEffect(requestFocus) { if (requestFocus) focusRequester.requestFocus() }

    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            TextButton(onClick = { labelMenu = true }) {
                // Without a matching option, the field name stands in as the label button text.
                Text(selectedDialogType?.getString(context) ?: fieldName, color = AppTheme.colors.brand.color600.value.toColor())
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, tint = AppTheme.colors.brand.color600.value.toColor())
            }
            DropdownMenu(expanded = labelMenu, onDismissRequest = { labelMenu = false }) {
                options.forEach { option ->
                    DropdownMenuItem(onClick = {
                        labelMenu = false
                        onLabelSelected(option)
                    }) { Text(option.getString(context)) }
                }
            }
            // The field is controlled: typed text appears only if the caller feeds the new value
            // back through fieldValue, which the screens do through their local state.
            OutlinedTextField(
                value = fieldValue,
                onValueChange = valueChanged,
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).onFocusChanged {
                    // Leaving the field ends the edit with its current text.
                    if (focused && !it.isFocused) onEditingFinished(fieldValue)
                    // Updated after the check above, so the check compares against the previous
                    // focus state.
                    focused = it.isFocused
                },
                label = { Text(fieldName) },
                singleLine = true,
                isError = invalid,
                keyboardActions = KeyboardActions(onDone = { onEditingFinished(fieldValue) }),
                colors = TextFieldDefaults.outlinedTextFieldColors(textColor = AppTheme.colors.neutral.color900.value.toColor()),
            )
            // The message shows whenever the caller reports the value as invalid, matching the
            // isError outline above.
            if (invalid) {
                Text(invalidInputMessage, color = AppTheme.colors.system.colorError.main.value.toColor(), style = MaterialTheme.typography.caption)
            }
        }
        // Removal goes straight to the caller's callback; this component keeps no list state of
        // its own.
        IconButton(onClick = onRemoval) {
            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete),
                tint = AppTheme.colors.neutral.color600.value.toColor())
        }
    }
}
