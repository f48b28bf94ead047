/*
 * Renders the contacts screen: a top bar with an optional Shomi button and a source filter popup,
 * an offline banner, a search field, a sources caption, a loading or empty state, and a lazy list
 * of contact rows. The list state lives in ContactListViewModel. The search field calls
 * queryUsers, and the popup stores the source flags in ContactFiltersPrefs and sets the favourite
 * and online flags before calling checkSources. The screen then reads filteredUsers, query,
 * sourcesText and isLoading back. The three row builders map a roster user, a phonebook or local
 * contact, or a non-user extension onto the shared ContactRow, and a tap navigates with the model
 * flattened into strings, ids and flags. Calls go through a per-row dropdown whose visibility the
 * view model tracks by item id.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.galvevik.vera.R
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.roster.RosterNonUserExtension
import com.galvevik.vera.grid.roster.RosterUser
import com.google.gson.Gson
import com.ixlalio.umc.calls.CallsUtils
import com.ixlalio.umc.grid.compose.ui.components.AvatarWithPresence
import com.ixlalio.umc.grid.compose.ui.components.NavigationAppBar
import com.ixlalio.umc.grid.compose.ui.components.rememberStatusBarTopPadding
import com.ixlalio.umc.grid.compose.ui.fragments.ColigoContactFragmentDirections
import com.ixlalio.umc.grid.compose.ui.fragments.FilterPopupCheckboxRow
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.ContactDetailsViewModel
import com.ixlalio.umc.grid.compose.viewmodel.ContactListViewModel
import com.ixlalio.umc.grid.compose.viewmodel.Email
import com.ixlalio.umc.helper.ContactFiltersPrefs
import com.ixlalio.umc.helper.FlavorHelper
import network.NetworkViewModel

/**
 * The contacts tab of the grid build: search, the source and status filters, and the roster,
 * phonebook and local contacts that [viewModel] has filtered.
 */
@Composable
fun FragmentContactsContent(
    navController: NavController,
    viewModel: ContactListViewModel,
    networkViewModel: NetworkViewModel,
    onSendMessage: (String) -> Unit,
    onShomiClicked: () -> Unit,
) {
    // The context is used twice: once to read the stored filters and again on each change to build
    // a ContactFiltersPrefs for writing.
    val context = LocalContext.current
    // Collected as state, so a connectivity change recomposes the screen. It toggles the banner
    // and whether roster rows get a chat button.
    val networkConnected by networkViewModel.networkStatus.collectAsState()
    val listState = rememberLazyListState()
    // Whether the filter popup is open; only the filter icon opens it and only a dismiss closes
    // it.
    var filtersOpen by remember { mutableStateOf(false) }
    // Stored preferences are read only when this state is first remembered. After that the local
    // copy drives the checkboxes and is replaced on every toggle in the popup.
    var filters by remember { mutableStateOf(PopupFiltersState.readFromPrefs(context)) }
    // One list is taken per composition and used for the empty checks, the item content and the
    // item count, so all three agree.
    val items = viewModel.filteredUsers.toList()

    // Back to the top whenever the filtered list is rebuilt for another query or filter.
    LaunchedEffect(viewModel.query, viewModel.sourcesChipsVersion) { listState.itemListScrollToTop() }

    // The theme is chosen by a build name string; every AppTheme.colors read below resolves inside
    // this scope.
    AppTheme(brand = Brand.findBrandByBuildName("swyx")) {
        Scaffold(
            backgroundColor = AppTheme.colors.surface.base.value.toColor(),
            topBar = {
                Column(modifier = Modifier.padding(top = rememberStatusBarTopPadding())) {
                    NavigationAppBar(
                        title = stringResource(R.string.contacts),
                        showNavigationIcon = false,
                        actions = {
                            if (viewModel.shomiExtension.value != null) {
                                // Shown only while viewModel.shomiExtension holds a value, and it
                                // hands control to the caller through onShomiClicked.
                                IconButton(onClick = onShomiClicked) {
                                    Icon(
                                        painterResource(R.drawable.icon_ai_document),
                                        contentDescription = stringResource(R.string.shomi),
                                        tint = AppTheme.colors.brand.color600.value.toColor(),
                                    )
                                }
                            }
                            Box {
                                // The enclosing Box anchors the dropdown to this icon, so the
                                // popup opens next to it.
                                IconButton(onClick = { filtersOpen = true }) {
                                    Icon(
                                        painterResource(R.drawable.icon_action_filter_source),
                                        contentDescription = stringResource(R.string.sources),
                                        tint = AppTheme.colors.brand.color600.value.toColor(),
                                    )
                                }
                                // A checkbox change does not close the menu, so several filters
                                // can be toggled in one visit until the user dismisses it.
                                DropdownMenu(expanded = filtersOpen, onDismissRequest = { filtersOpen = false }) {
                                    // The local state is replaced first, so the checkboxes show
                                    // the new value on the next recomposition. The change is then
                                    // stored and the list filtered again.
                                    ContactFilters(filters) { changed ->
                                        filters = changed
                                        applyFilters(changed, viewModel, ContactFiltersPrefs(context))
                                    }
                                }
                            }
                        },
                    )
                }
            },
        ) { innerPadding ->
            Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                // Shown above the search field only while the network status is false; the list
                // below stays usable.
                if (!networkConnected) {
                    Text(
                        text = stringResource(R.string.banner_no_connection),
                        modifier = Modifier.fillMaxWidth().padding(8.dp),
                        color = AppTheme.colors.system.colorError.main.value.toColor(),
                        style = MaterialTheme.typography.body2,
                    )
                }
                // The text always comes from viewModel.query. Each keystroke goes through
                // queryUsers, which changes the query and, through the effect key above, scrolls
                // back to the top.
                TextField(
                    value = viewModel.query,
                    onValueChange = { viewModel.queryUsers(it) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    singleLine = true,
                    placeholder = { Text(stringResource(R.string.contact_search_hint)) },
                    leadingIcon = {
                        Icon(painterResource(R.drawable.icon_search), contentDescription = null,
                            tint = AppTheme.colors.neutral.color600.value.toColor())
                    },
                    trailingIcon = {
                        if (viewModel.query.isNotEmpty()) {
                            // Clearing uses the same queryUsers path with an empty string, so an
                            // empty result afterwards shows the no-contacts text instead of the
                            // no-search-result text.
                            IconButton(onClick = { viewModel.queryUsers("") }) {
                                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.clear_filters),
                                    tint = AppTheme.colors.neutral.color600.value.toColor())
                            }
                        }
                    },
                    colors = TextFieldDefaults.textFieldColors(
                        backgroundColor = AppTheme.colors.surface.contrast.value.toColor(),
                        textColor = AppTheme.colors.neutral.color900.value.toColor(),
                    ),
                )
                // The caption is drawn only when the view model supplies a non-empty sources text.
                if (viewModel.sourcesText.isNotEmpty()) {
                    Text(
                        text = viewModel.sourcesText,
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = AppTheme.colors.neutral.color600.value.toColor(),
                        style = MaterialTheme.typography.caption,
                    )
                }
                when {
                    // The spinner appears only while loading with nothing to show. If rows already
                    // exist during a reload, they stay visible with no spinner.
                    viewModel.isLoading.value && items.isEmpty() ->
                        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = AppTheme.colors.brand.color600.value.toColor())
                        }
                    // The text depends on the query. With an empty query it reads as no contacts
                    // at all; with a query such as "zz" that matches nothing, it shows the
                    // no-search-result text.
                    items.isEmpty() ->
                        Text(
                            text = if (viewModel.query.isEmpty()) stringResource(R.string.coligo_no_contacts)
                            else stringResource(R.string.empty_state_no_search_result),
                            modifier = Modifier.fillMaxWidth().padding(24.dp),
                            color = AppTheme.colors.neutral.color600.value.toColor(),
                        )
                }
                // Builds the per-index row content from the same snapshot. A chat request from a
                // roster row is reduced to the user's id before it reaches onSendMessage.
                val itemContent = ItemListItemContent(
                    items = items,
                    navController = navController,
                    createDirectChat = { user -> onSendMessage(user.id) },
                    viewModel = viewModel,
                    networkConnected = networkConnected,
                    shomiExtension = viewModel.shomiExtension.value,
                )
                // The list is always composed, even when a state message is shown above it. It
                // shares listState with the scroll-to-top effect.
                LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    // A content type is given per index, so the lazy list can reuse compositions
                    // only between rows of the same kind.
                    items(count = items.size, contentType = ItemListContentTypeFunction(items)) { index ->
                        itemContent(this, index)
                    }
                }
            }
        }
    }
}

/** The filter popup: favourites and availability, then the contact sources of this build. */
@Composable
private fun ContactFilters(state: PopupFiltersState, onChange: (PopupFiltersState) -> Unit) {
    // On the smart mobile flavor the popup offers only the shared, personal and local sources.
    // Favourites, availability, colleagues, groups and queues are hidden.
    val smartMobile = FlavorHelper.isSmartMobileApp()
    Column(modifier = Modifier.padding(horizontal = 8.dp)) {
        if (!smartMobile) {
            // Each row reports a copy of the state with only its own field changed, so the
            // callback always receives a complete filter state.
            FilterPopupCheckboxRow(stringResource(R.string.favourites), state.favourites, true) { onChange(state.copy(favourites = it)) }
            FilterPopupCheckboxRow(stringResource(R.string.presence_state_available), state.available, true) { onChange(state.copy(available = it)) }
            FilterPopupCheckboxRow(stringResource(R.string.source_colleagues), state.colleagues, true) { onChange(state.copy(colleagues = it)) }
        }
        // Shared, personal and local sources are offered on every flavor.
        FilterPopupCheckboxRow(stringResource(R.string.source_shared), state.shared, true) { onChange(state.copy(shared = it)) }
        FilterPopupCheckboxRow(stringResource(R.string.source_personal), state.personal, true) { onChange(state.copy(personal = it)) }
        if (!smartMobile) {
            FilterPopupCheckboxRow(stringResource(R.string.source_groups), state.groups, true) { onChange(state.copy(groups = it)) }
            FilterPopupCheckboxRow(stringResource(R.string.source_queues), state.queues, true) { onChange(state.copy(queues = it)) }
        }
        FilterPopupCheckboxRow(stringResource(R.string.source_local), state.local, true) { onChange(state.copy(local = it)) }
    }
}

/** Stores the sources under the keys the view model reads, then filters again. */
private fun applyFilters(state: PopupFiltersState, viewModel: ContactListViewModel, prefs: ContactFiltersPrefs) {
    // Only the six source flags are written under these keys. Favourites and availability are not
    // in this map and go straight to the view model below.
    prefs.putBooleans(
        mapOf(
            "colleagues_source_key" to state.colleagues,
            "shared_source_key" to state.shared,
            "personal_source_key" to state.personal,
            "group_source_key" to state.groups,
            "queue_source_key" to state.queues,
            "local_source_key" to state.local,
        )
    )
    // Both flags are set before checkSources, so the new filtering pass sees them together with
    // the newly stored sources.
    viewModel.filterFavourites = state.favourites
    viewModel.filterOnline = state.available
    // Runs last, after the keys have been written, so a filter pass that reads those keys picks up
    // the change.
    viewModel.checkSources()
}

/** A colleague from the roster: presence, call menu and chat. */
@Composable
fun ItemCardRoster(
    model: RosterUser,
    navController: NavController,
    createDirectChat: (RosterUser) -> Unit,
    contactViewModel: ContactListViewModel,
    networkConnected: Boolean,
) {
    // The favourite status is computed during composition and passed as a navigation argument, so
    // the details screen gets the value from the last recomposition.
    val isFavourite = contactViewModel.isFavourite(model)
    // A missing extension becomes an empty string. It also serves as the call number, and an empty
    // number hides the call button.
    val extension = model.getFieldValue(RosterUser.EXTENSION) ?: ""
    // The subtitle is the job title, falling back to the extension: no job title with extension
    // "201" gives "201". While offline, onMessage is null and the chat button disappears.
    ContactRow(
        name = model.getFieldValue(RosterUser.DISPLAY_NAME) ?: "",
        subtitle = model.getFieldValue(RosterUser.JOB_TITLE) ?: extension,
        avatar = model.getFieldValue(RosterUser.AVATAR) ?: "",
        showPresence = true,
        presenceColor = presenceColor(model.presence),
        itemId = model.id,
        number = extension,
        contactViewModel = contactViewModel,
        onMessage = if (networkConnected) ({ createDirectChat(model) }) else null,
    ) {
        // The email is read at tap time. The emails argument is a JSON array string: "[]" for a
        // null or empty email, otherwise one entry with the Work label.
        val email = model.getFieldValue(RosterUser.EMAIL)
        // A roster user has no local contact (id 0) and no phone number list. Only the roster flag
        // is set, and the company comes from the roster field.
        navController.navigate(
            ColigoContactFragmentDirections.actionFragmentContactsToFragmentContactDetails(
                userId = model.id,
                rosterUserIdentity = model.getFieldValue(RosterUser.IDENTITY) ?: "",
                localContactId = 0L,
                displayName = model.getFieldValue(RosterUser.DISPLAY_NAME) ?: "",
                avatar = model.getFieldValue(RosterUser.AVATAR) ?: "",
                jobTitle = model.getFieldValue(RosterUser.JOB_TITLE) ?: "",
                extension = extension,
                phoneNumbers = "",
                emails = if (email.isNullOrEmpty()) "[]" else Gson().toJson(listOf(Email(email, ContactDetailsViewModel.DialogType.Work.label))),
                isPhonebookContact = false,
                isLocalContact = false,
                isRosterUser = true,
                isFavourite = isFavourite,
                companyName = model.getFieldValue(RosterUser.COMPANY) ?: "",
            )
        )
    }
}

/** A shared or personal phonebook entry, or a local contact of the device. */
@Composable
fun ItemCardPhonebook(model: PhonebookContact, navController: NavController, contactViewModel: ContactListViewModel) {
    // The display name is computed once and used for both the row and the navigation argument.
    val displayName = PhonebookContact.getDisplayName(model)
    val isLocal = model.isLocalContact
    // The number comes from the view model. It is the subtitle fallback when there is no company
    // name, and an empty number hides the call button.
    val number = contactViewModel.getPhoneContactNumberToCall(model)
    ContactRow(
        name = displayName,
        subtitle = model.getData(PhonebookContact.DATA_COMPANY_NAME) ?: number,
        avatar = model.avatar ?: "",
        showPresence = false,
        presenceColor = null,
        itemId = model.id,
        number = number,
        contactViewModel = contactViewModel,
        onMessage = null,
    ) {
        // Local contacts pass all their appendix emails. Other entries pass at most the single
        // email field, and listOfNotNull gives an empty list, serialized as "[]", when it is
        // absent.
        val emails = if (isLocal) model.appendices.emails else listOfNotNull(model.getData(PhonebookContact.EMAIL))
        // For a local contact, the user id is its local contact id as a string and the avatar is
        // blank. Other entries pass their own id and avatar.
        navController.navigate(
            ColigoContactFragmentDirections.actionFragmentContactsToFragmentContactDetails(
                userId = if (isLocal) model.getLocalContactId().toString() else model.id,
                rosterUserIdentity = "",
                localContactId = if (isLocal) model.getLocalContactId() else 0L,
                displayName = displayName,
                avatar = if (isLocal) "" else model.avatar ?: "",
                jobTitle = model.getData(PhonebookContact.JOB_TITLE) ?: "",
                extension = model.extension ?: "",
                phoneNumbers = model.getData(PhonebookContact.DATA_NUMBERS) ?: "",
                emails = Gson().toJson(emails),
                isPhonebookContact = true,
                isLocalContact = isLocal,
                isRosterUser = false,
                isFavourite = contactViewModel.isFavourite(model),
                companyName = model.getData(PhonebookContact.DATA_COMPANY_NAME) ?: "",
            )
        )
    }
}

/** A group, queue or voicemail extension of the roster. */
@Composable
fun ItemCardNonUserExtension(model: RosterNonUserExtension, navController: NavController, contactViewModel: ContactListViewModel) {
    // The name falls back from the display name field to model.name and then to an empty string.
    val name = model.getFieldValue(RosterNonUserExtension.DISPLAY_NAME) ?: model.name ?: ""
    val extension = model.extension ?: ""
    // The row id for the call menu is the identifier, or the extension when there is none. Two
    // extensions without identifiers but with equal numbers would share one menu id.
    ContactRow(
        name = name,
        subtitle = extension,
        avatar = "",
        showPresence = false,
        presenceColor = null,
        itemId = model.identifier ?: extension,
        number = extension,
        contactViewModel = contactViewModel,
        onMessage = null,
    ) {
        // A null flag counts as false. Only an explicit true opens the Shomi details destination.
        if (model.isShomiExtension == true) {
            navController.navigate(ColigoContactFragmentDirections.actionFragmentContactsToFragmentShomiDetails(true))
        } else {
            // Other extensions open the contact details as a roster entry with no emails ("[]"),
            // no avatar or job title, and never as a favourite.
            navController.navigate(
                ColigoContactFragmentDirections.actionFragmentContactsToFragmentContactDetails(
                    userId = model.identifier ?: "",
                    rosterUserIdentity = "",
                    localContactId = 0L,
                    displayName = name,
                    avatar = "",
                    jobTitle = "",
                    extension = extension,
                    phoneNumbers = "",
                    emails = "[]",
                    isPhonebookContact = false,
                    isLocalContact = false,
                    isRosterUser = true,
                    isFavourite = false,
                    companyName = "",
                )
            )
        }
    }
}

/**
 * Maps the presence string to a theme color. Null or any unlisted value, for example "offline",
 * gets the neutral color.
 */
@Composable
private fun presenceColor(presence: String?) = when (presence) {
    "online" -> AppTheme.colors.system.colorSuccess.main.value.toColor()
    "on-device" -> AppTheme.colors.system.colorInfo.cobalt.main.value.toColor()
    "away" -> AppTheme.colors.system.colorInfo.yellow.main.value.toColor()
    "busy" -> AppTheme.colors.system.colorError.main.value.toColor()
    else -> AppTheme.colors.neutral.color100s.value.toColor()
}

/**
 * A contact row: a tap opens the details, the call button opens the call menu for [itemId], and
 * [onMessage], when given, starts a chat.
 */
@Composable
private fun ContactRow(
    name: String,
    subtitle: String,
    avatar: String,
    showPresence: Boolean,
    presenceColor: androidx.compose.ui.graphics.Color?,
    itemId: String,
    number: String,
    contactViewModel: ContactListViewModel,
    onMessage: (() -> Unit)?,
    onOpen: () -> Unit,
) {
    // The view is captured during composition because the call action needs a View, and the click
    // lambda runs outside composition where it cannot read LocalView.
    val view = LocalView.current
    // The brand color is resolved once and shared by the chat and call icons.
    val brandColor = AppTheme.colors.brand.color600.value.toColor()
    // clickable comes before padding, so the padding is part of the tap area that opens the
    // details.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A presence dot is drawn only when a color is given. Phonebook and extension rows pass
        // null and get a plain avatar.
        if (presenceColor != null) {
            AvatarWithPresence(avatar = avatar, showPresence = showPresence, presenceColor = presenceColor)
        } else {
            AvatarWithPresence(avatar = avatar, showPresence = false)
        }
        Spacer(Modifier.width(12.dp))
        // The weight lets the text column take the remaining width, which keeps the icons at the
        // end and lets long names end in an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = name, color = AppTheme.colors.neutral.color900.value.toColor(), style = MaterialTheme.typography.body1,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The second line is left out entirely when the subtitle is empty, so single-line rows
            // stay centred.
            if (subtitle.isNotEmpty()) {
                Text(text = subtitle, color = AppTheme.colors.neutral.color600.value.toColor(), style = MaterialTheme.typography.body2,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The chat button exists only when a handler is given, which in this file means a roster
        // user while the network is connected.
        if (onMessage != null) {
            IconButton(onClick = onMessage) {
                Icon(painterResource(R.drawable.notification_chat_icon), contentDescription = stringResource(R.string.coligo_message), tint = brandColor)
            }
        }
        // The call button and its menu are shown only when the row has a number to dial.
        if (number.isNotEmpty()) {
            Box {
                // The menu's open state is kept in the view model under itemId, not in the row,
                // and each row asks isCallMenuVisible for its own id.
                IconButton(onClick = { contactViewModel.showCallActionsMenuForItemId(itemId) }) {
                    Icon(painterResource(R.drawable.call_icon_modal), contentDescription = stringResource(R.string.coligo_call), tint = brandColor)
                }
                DropdownMenu(
                    expanded = contactViewModel.isCallMenuVisible(itemId),
                    onDismissRequest = { contactViewModel.closeCallMenu() },
                ) {
                    // The menu closes before the call starts. The label is the call text followed
                    // by the number, for example the call text then "201".
                    DropdownMenuItem(onClick = {
                        contactViewModel.closeCallMenu()
                        CallsUtils.executeCallAction(view, number)
                    }) { Text("${stringResource(R.string.coligo_call)} $number") }
                }
            }
        }
    }
}
