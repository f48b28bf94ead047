/*
 * Builds the Swyx contacts tab as Jetpack Compose UI: a search field, two filter chips and a list
 * of favourites followed by matching contacts. SwyxFragmentContactsContent reads query, filter
 * flags, loading state and filtered lists from SwyxContactListViewModel and SwyxFavoriteViewModel,
 * and sends every search or filter change back to them, so the screen redraws from their state.
 * Each contact kind (employee, phonebook, company, favourite) maps its fields onto the shared
 * ContactCard, and ContactCard draws SwyxAvatar. Taps on a card navigate to the contact-details
 * destination with a long positional argument list built from that contact.
 */
package com.ixlalio.umc.swyx.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.rememberAsyncImagePainter
import com.galvevik.vera.R
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.swyx.entity.model.CompanyContact
import com.galvevik.vera.swyx.entity.model.EmployeeContact
import com.galvevik.vera.swyx.entity.model.SwyxFavorite
import com.ixlalio.umc.calls.CallsUtils
import com.ixlalio.umc.grid.compose.ui.screens.call.OngoingCallBannerScreen
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.calls.CallBannerViewModel
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragment.Companion.CONTACT_TYPE_COMPANY
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragment.Companion.CONTACT_TYPE_EMPLOYEE
import com.ixlalio.umc.swyx.fragment.SwyxContactDetailsFragment.Companion.CONTACT_TYPE_PHONEBOOK
import com.ixlalio.umc.swyx.fragment.SwyxContactFragmentDirections
import com.ixlalio.umc.swyx.model.SwyxPresenceOption
import com.ixlalio.umc.swyx.utils.ImageToolsHelper
import com.ixlalio.umc.swyx.utils.PresenceHelper
import com.ixlalio.umc.swyx.viewmodel.SwyxContactListViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxFavoriteViewModel
import com.ixlalio.umc.utils.CallActionData
import com.ixlalio.umc.utils.NavigateTo
import com.google.gson.Gson
import network.NetworkViewModel

/**
 * Contacts tab: search, the online and favourites filters, the favourites and then the colleagues,
 * shared phonebook and phone contacts matching the search. A tap opens the contact details.
 */
@Composable
fun SwyxFragmentContactsContent(
    networkViewModel: NetworkViewModel,
    navController: NavController,
    swyxContactListViewModel: SwyxContactListViewModel,
    favoritesViewModel: SwyxFavoriteViewModel,
    onContactOpened: () -> Unit,
) {
    // Captured once here so the click lambdas below can use it after composition.
    val context = LocalContext.current
    // collectAsState makes the tab recompose whenever the network status flow emits; the value is
    // passed on to the contact rows.
    val isNetworkConnected by networkViewModel.networkStatus.collectAsState()
    // Keyed on Unit, so it runs once when this content enters composition, not on every
    // recomposition. The three calls run in order, so filterUsers sees whatever
    // loadFiltersFromPrefs has set before it, and favourites are filtered after the contacts.
    LaunchedEffect(Unit) {
        swyxContactListViewModel.loadFiltersFromPrefs()
        swyxContactListViewModel.filterUsers()
        favoritesViewModel.filterFavorites()
    }
    // Everything below reads colours from AppTheme, so it must sit inside this theme block.
    AppTheme(Brand.findBrandByBuildName("swyx")) {
        val background = AppTheme.colors.surface.base.value.toColor()
        // The view model is scoped to the hosting activity, not to this composable, so the same
        // call-banner state is shared with other screens in that activity. The cast requires the
        // composable to be hosted in SwyxMainActivity; any other context throws
        // ClassCastException.
        val callBannerViewModel = viewModel<CallBannerViewModel>(LocalContext.current as SwyxMainActivity)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(background)
        ) {
            // The offline tile is always drawn, above the optional call banner and the search
            // field.
            AppearOfflineTile()
            // The banner only appears while the shared view model reports an ongoing call.
            if (callBannerViewModel.isCallOngoing) {
                OngoingCallBannerScreen(
                    onClick = {
                        NavigateTo.inCallActivity(context)
                        CallActionData.removeAction()
                    },
                    ongoingCallViewModel = callBannerViewModel
                )
            }
            // Every keystroke re-queries both view models, so contacts and favourites stay
            // filtered by the same text.
            ContactsSearchField(swyxContactListViewModel.query) { query ->
                swyxContactListViewModel.queryUsers(query)
                favoritesViewModel.queryFavorites(query)
            }
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Neither chip keeps its own state: the new value is written into the view model
                // and filterUsers is rerun, and the chip redraws from the view model on the next
                // recomposition.
                FilterChip(stringResource(R.string.favourites), swyxContactListViewModel.filterFavourites) {
                    swyxContactListViewModel.filterFavourites = it
                    swyxContactListViewModel.filterUsers()
                }
                FilterChip(stringResource(R.string.coligo_presence_available), swyxContactListViewModel.filterOnline) {
                    swyxContactListViewModel.filterOnline = it
                    swyxContactListViewModel.filterUsers()
                }
            }
            // These values are read during composition, so changes to them in the view models
            // drive which branch of the when below is shown.
            val favourites = favoritesViewModel.filteredItems
            val contacts = swyxContactListViewModel.filteredUsers
            val onlyFavourites = swyxContactListViewModel.filterFavourites
            val isLoading = swyxContactListViewModel.isLoading.value
            // Branches are checked in order. With loading true and both lists empty, only the
            // spinner shows. If not loading, favourites empty and the favourites chip on, the
            // empty state shows even when contacts has entries, because those would be hidden
            // anyway. With 2 favourites and 0 contacts, the list shows only the favourites
            // section.
            when {
                isLoading && contacts.isEmpty() && favourites.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = AppTheme.colors.brand.color600.value.toColor())
                }

                // Reached when loading is false, or when loading is true but at least one list
                // already has entries. The empty state is shown when there are no favourites and
                // either only favourites are wanted or there are no contacts either.
                favourites.isEmpty() && (onlyFavourites || contacts.isEmpty()) -> SwyxContactsEmptyState(
                    textMsg = stringResource(R.string.empty_state_no_search_result),
                    buttonText = stringResource(R.string.clear_filters),
                    onClick = {
                        swyxContactListViewModel.clearFilters(context)
                        favoritesViewModel.queryFavorites("")
                    }
                )

                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The favourites section is omitted entirely, header included, when there are
                    // none.
                    if (favourites.isNotEmpty()) {
                        item { SectionHeader(stringResource(R.string.favourites)) }
                        // Lazy list keys must be unique within the list. This key joins favoriteId
                        // and label, so two favourites with the same id and label would collide.
                        itemsIndexed(favourites, key = { _, item -> "fav_${item.favoriteId}_${item.label}" }) { _, item ->
                            FavoriteItem(favoritesViewModel, swyxContactListViewModel, item) {
                                // Navigation only happens when getContactDetailsAction returns
                                // non-null. onContactOpened is called first, before navigate.
                                favoritesViewModel.getContactDetailsAction(item, context)?.let {
                                    onContactOpened()
                                    navController.navigate(it)
                                }
                            }
                        }
                    }
                    // When the favourites chip is on, the contacts section is hidden even if it
                    // has entries.
                    if (!onlyFavourites && contacts.isNotEmpty()) {
                        item { SectionHeader(stringResource(R.string.contacts)) }
                        // The row renderer is built once for the whole list, and its result is
                        // then called with the item scope and index for each row, so the index
                        // given to it must match the position in this same list.
                        val rows = ItemsIndexedItemContent(
                            contacts.toList(),
                            navController,
                            swyxContactListViewModel,
                            favoritesViewModel,
                            isNetworkConnected
                        )
                        // The key combines class name, id and index, for example
                        // EmployeeContact_42_3. The index keeps keys unique even when contacts of
                        // different kinds, or repeats, share an id.
                        itemsIndexed(contacts.toList(), key = { index, item -> "${item.javaClass.simpleName}_${item.id}_$index" }) { index, _ ->
                            rows.invoke(this, index)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps one employee onto a ContactCard. Presence and the custom status text are looked up by
 * employeeId in the view model's presenceList, and favourite toggling is disabled while offline.
 */
@Composable
fun ItemCardEmployee(
    item: EmployeeContact,
    navController: NavController,
    viewModel: SwyxContactListViewModel,
    favViewModel: SwyxFavoriteViewModel,
    isNetworkConnected: Boolean,
) {
    val context = LocalContext.current
    // A null result means no presence dot on the avatar.
    val presence = PresenceHelper.findPresenceForUser(item.employeeId, viewModel.presenceList)
    val statusText = PresenceHelper.findCustomPresenceForUser(item.employeeId, viewModel.presenceList)
        ?.presenceState?.statusText
    // isFavourite is captured now, and the toggle lambda below passes this captured value, so the
    // toggle acts on the state as of the last composition.
    val isFavourite = favViewModel.isFavouriteEmployee(item.employeeId)
    ContactCard(
        name = item.displayName ?: "",
        subtitle = statusText?.takeIf { it.isNotBlank() } ?: item.number ?: "",
        avatar = employeeAvatar(context, item),
        presence = presence,
        isFavourite = isFavourite,
        favouriteEnabled = isNetworkConnected,
        onFavouriteClick = { favViewModel.toggleFavouriteEmployee(isFavourite, item) },
        numberToCall = item.number,
        onClick = {
            navController.navigate(
                SwyxContactFragmentDirections.actionFragmentContactsToFragmentContactDetails(
                    CONTACT_TYPE_EMPLOYEE,
                    item.employeeId.toString(),
                    "",
                    0L,
                    item.displayName ?: "",
                    employeeAvatar(context, item),
                    statusText ?: "",
                    item.number ?: "",
                    Gson().toJson(item.numbers),
                    "",
                    "",
                    isPhonebookContact = false,
                    isLocalContact = false,
                    isRosterUser = false,
                    isFavourite = isFavourite,
                    fromContacts = true,
                    showRecents = true,
                    isUnknown = false,
                    chatUserId = item.chatUserId ?: "",
                    companyName = ""
                )
            )
        }
    )
}

/**
 * Maps a phonebook entry onto a ContactCard. It shows no presence, and the favourite star only
 * works for local contacts.
 */
@Composable
fun ItemCardPhonebook(
    item: PhonebookContact,
    navController: NavController,
    viewModel: SwyxContactListViewModel,
    favViewModel: SwyxFavoriteViewModel,
    isNetworkConnected: Boolean,
) {
    // Entries that are not local use id 0, both for the favourite lookup and for the id passed to
    // the details screen.
    val localContactId = if (item.isLocalContact) item.localContactId else 0L
    val isFavourite = favViewModel.isFavouritePhonebookContact(localContactId)
    // The same number is used for the subtitle fallback and the call button. If it is null or
    // empty, ContactCard shows no call button.
    val numberToCall = viewModel.getPhoneContactNumberToCall(item)
    val companyName = item.getData(PhonebookContact.DATA_COMPANY_NAME) ?: ""
    ContactCard(
        name = item.displayName ?: "",
        subtitle = companyName.ifEmpty { numberToCall },
        avatar = item.avatar ?: "",
        presence = null,
        isFavourite = isFavourite,
        favouriteEnabled = item.isLocalContact,
        onFavouriteClick = {
            favViewModel.toggleFavouritePhonebookContact(localContactId)
            favViewModel.filterFavorites()
        },
        numberToCall = numberToCall,
        onClick = {
            navController.navigate(
                SwyxContactFragmentDirections.actionFragmentContactsToFragmentContactDetails(
                    CONTACT_TYPE_PHONEBOOK,
                    localContactId.toString(),
                    "",
                    localContactId,
                    item.displayName ?: "",
                    item.avatar ?: "",
                    "",
                    "",
                    item.getData(PhonebookContact.DATA_NUMBERS) ?: "",
                    "",
                    Gson().toJson(item.appendices.emails),
                    isPhonebookContact = true,
                    isLocalContact = item.isLocalContact,
                    isRosterUser = false,
                    isFavourite = isFavourite,
                    fromContacts = true,
                    showRecents = true,
                    isUnknown = false,
                    chatUserId = "",
                    companyName = companyName
                )
            )
        }
    )
}

/**
 * Maps a company contact onto a ContactCard. Favourite state is looked up by name, and the same
 * dial number is used as subtitle, call target and details argument.
 */
@Composable
fun ItemCardCompany(
    item: CompanyContact,
    navController: NavController,
    viewModel: SwyxContactListViewModel,
    favViewModel: SwyxFavoriteViewModel,
    isNetworkConnected: Boolean,
) {
    // Looked up by mName, which may be null here.
    val isFavourite = favViewModel.isFavouriteCompanyContact(item.mName)
    ContactCard(
        name = item.mName ?: "",
        subtitle = item.mDialNumber ?: "",
        avatar = "",
        presence = null,
        isFavourite = isFavourite,
        favouriteEnabled = isNetworkConnected,
        onFavouriteClick = { favViewModel.toggleFavouriteCompanyContact(isFavourite, item.mDialNumber, item.mName) },
        numberToCall = item.mDialNumber,
        onClick = {
            navController.navigate(
                SwyxContactFragmentDirections.actionFragmentContactsToFragmentContactDetails(
                    CONTACT_TYPE_COMPANY,
                    (item.mContactId ?: 0L).toString(),
                    "",
                    0L,
                    item.mName ?: "",
                    "",
                    "",
                    "",
                    item.mDialNumber ?: "",
                    "",
                    "",
                    isPhonebookContact = false,
                    isLocalContact = false,
                    isRosterUser = false,
                    isFavourite = isFavourite,
                    fromContacts = true,
                    showRecents = true,
                    isUnknown = false,
                    chatUserId = "",
                    companyName = ""
                )
            )
        }
    )
}

/**
 * One favourite: colleagues show their presence, every favourite its number and a call button.
 */
@Composable
fun FavoriteItem(
    viewModel: SwyxFavoriteViewModel,
    contactViewModel: SwyxContactListViewModel,
    item: SwyxFavorite,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    val employee = item.employee
    // Presence and a picture only come from an attached employee; favourites without one show
    // initials and no dot.
    val presence = employee?.let { PresenceHelper.findPresenceForUser(it.employeeId, contactViewModel.presenceList) }
    ContactCard(
        name = item.label,
        subtitle = item.number,
        avatar = employee?.let { employeeAvatar(context, it) } ?: "",
        presence = presence,
        isFavourite = true,
        favouriteEnabled = true,
        onFavouriteClick = { viewModel.deleteFavorite(item) },
        numberToCall = item.number.ifEmpty { employee?.number },
        onClick = onClick
    )
}

/**
 * Shown when nothing matches: a short message and a button that resets the filters.
 */
@Composable
internal fun SwyxContactsEmptyState(textMsg: String, buttonText: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 48.dp, start = 24.dp, end = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Decorative icon, so contentDescription is null and screen readers skip it.
        Icon(
            painter = painterResource(R.drawable.icon_search),
            contentDescription = null,
            tint = AppTheme.colors.neutral.color600.value.toColor(),
            modifier = Modifier.size(64.dp)
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = textMsg,
            modifier = Modifier.fillMaxWidth(),
            color = AppTheme.colors.neutral.color900.value.toColor(),
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(32.dp))
        Button(
            onClick = onClick,
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = AppTheme.colors.brand.color600.value.toColor(),
                contentColor = AppTheme.colors.neutral.color50.value.toColor()
            ),
            content = { SwyxContactsEmptyStateButtonContent(buttonText) }
        )
    }
}

/**
 * Exists only to call SwyxContactsEmptyStateButtonText from within the button's RowScope.
 */
@Composable
internal fun RowScope.SwyxContactsEmptyStateButtonContent(buttonText: String) {
    SwyxContactsEmptyStateButtonText(buttonText)
}

/**
 * Reads the employee's cached contact image from disk on every call.
 */
internal fun employeeAvatar(context: Context, employee: EmployeeContact): String {
    val file = ImageToolsHelper.getContactImage(context, employee)
    // A missing or zero-length file gives "", which SwyxAvatar treats as no picture and draws
    // initials instead.
    return if (file.exists() && file.length() > 0L) ImageToolsHelper.extractImageUri(file).toString() else ""
}

/**
 * A controlled field: it shows whatever query it is given and only reports edits, so the caller
 * must store them for the text to change.
 */
@Composable
private fun ContactsSearchField(query: String, onQueryChange: (String) -> Unit) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        singleLine = true,
        placeholder = { Text(stringResource(R.string.contact_search_hint)) },
        leadingIcon = {
            Icon(painterResource(R.drawable.icon_search), contentDescription = stringResource(R.string.search))
        },
        trailingIcon = {
            if (query.isNotEmpty()) {
                // Clearing sends "" through the same callback as typing, so both view models are
                // re-queried with an empty string. The button only appears while the query is
                // non-empty.
                IconButton(onClick = { onQueryChange("") }) {
                    Icon(Icons.Filled.Close, contentDescription = null)
                }
            }
        },
        colors = TextFieldDefaults.outlinedTextFieldColors(
            textColor = AppTheme.colors.neutral.color900.value.toColor(),
            focusedBorderColor = AppTheme.colors.brand.color600.value.toColor(),
            cursorColor = AppTheme.colors.brand.color600.value.toColor()
        )
    )
}

/**
 * Reports the opposite of its current selected value on each tap, and the caller must feed it
 * back. Selected draws a filled brand colour with light text; unselected draws brand-coloured text
 * on a transparent background.
 */
@Composable
private fun FilterChip(label: String, selected: Boolean, onSelectedChange: (Boolean) -> Unit) {
    val selectedColor = AppTheme.colors.brand.color600.value.toColor()
    Text(
        text = label,
        color = if (selected) AppTheme.colors.neutral.color50.value.toColor() else selectedColor,
        fontSize = 13.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) selectedColor else Color.Transparent)
            .clickable { onSelectedChange(!selected) }
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

/**
 * Used for the Favourites and Contacts headings in the lazy list.
 */
@Composable
private fun SectionHeader(title: String) {
    Text(
        text = title,
        color = AppTheme.colors.neutral.color600.value.toColor(),
        fontSize = 13.sp,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp)
    )
}

/**
 * A contact row: avatar with presence, name, a second line, the favourite star and a call button.
 */
@Composable
internal fun ContactCard(
    name: String,
    subtitle: String,
    avatar: String,
    presence: SwyxPresenceOption?,
    isFavourite: Boolean,
    favouriteEnabled: Boolean,
    onFavouriteClick: () -> Unit,
    numberToCall: String?,
    onClick: () -> Unit,
) {
    // The host view is what CallsUtils receives when the call button is tapped.
    val view = LocalView.current
    Column {
        // The whole row is clickable, and the star and call IconButtons inside it handle their own
        // taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Avatar size is 40, which the divider inset below depends on.
            SwyxAvatar(name, avatar, presence, 40)
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the text column take the space left after the avatar and buttons, so
            // long names get an ellipsis instead of pushing the buttons off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = name,
                    color = AppTheme.colors.neutral.color900.value.toColor(),
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (subtitle.isNotEmpty()) {
                    Text(
                        text = subtitle,
                        color = AppTheme.colors.neutral.color600.value.toColor(),
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // When disabled, the star is still drawn with its state but ignores taps.
            IconButton(onClick = onFavouriteClick, enabled = favouriteEnabled) {
                Icon(
                    imageVector = if (isFavourite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                    contentDescription = stringResource(R.string.favourites),
                    tint = AppTheme.colors.brand.color600.value.toColor()
                )
            }
            // isNullOrEmpty also smart-casts numberToCall to non-null inside the block.
            if (!numberToCall.isNullOrEmpty()) {
                IconButton(onClick = { CallsUtils.executeCallAction(view, numberToCall) }) {
                    Icon(
                        imageVector = Icons.Filled.Call,
                        contentDescription = stringResource(R.string.phone),
                        tint = AppTheme.colors.brand.color600.value.toColor()
                    )
                }
            }
        }
        // The 68dp inset equals 16dp row padding plus the 40dp avatar plus the 12dp spacer, so the
        // line starts under the text, not under the avatar. Changing the avatar size or spacing
        // needs this changed too.
        Divider(
            modifier = Modifier.padding(start = 68.dp),
            color = AppTheme.colors.neutral.color100.value.toColor()
        )
    }
}

/**
 * Round avatar: the picture when there is one, otherwise the initials; a presence dot in the
 * corner when presence is known.
 */
@Composable
internal fun SwyxAvatar(name: String, avatar: String, presence: SwyxPresenceOption?, sizeDp: Int) {
    // The outer box gives the presence dot a fixed area to align against at the bottom end.
    Box(modifier = Modifier.size(sizeDp.dp)) {
        // One circular modifier with a brand-tinted background, shared by the picture and the
        // initials, so both have the same shape and size.
        val modifier = Modifier
            .size(sizeDp.dp)
            .clip(CircleShape)
            .background(AppTheme.colors.brand.color100.value.toColor())
        // The literal string "null" is treated like a blank value, so initials are drawn instead
        // of loading it as an image.
        if (avatar.isNotBlank() && avatar != "null") {
            androidx.compose.foundation.Image(
                painter = rememberAsyncImagePainter(avatar),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = modifier
            )
        } else {
            Box(modifier = modifier, contentAlignment = Alignment.Center) {
                Text(
                    text = initials(name),
                    color = AppTheme.colors.brand.color900.value.toColor(),
                    fontSize = (sizeDp * 0.4).sp
                )
            }
        }
        // No dot for unknown presence or for Idle.
        if (presence != null && presence != SwyxPresenceOption.Idle) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size((sizeDp / 4).coerceAtLeast(10).dp)
                    .clip(CircleShape)
                    .background(AppTheme.colors.surface.base.value.toColor())
                    .padding(2.dp)
                    .clip(CircleShape)
                    .background(presence.color)
            )
        }
    }
}

/**
 * Splits on single spaces, drops blank pieces so repeated spaces do no harm, and keeps the first
 * letters of at most two words, in upper case. For example, "red  blue green" gives "RB", and a
 * blank name gives "".
 */
internal fun initials(name: String): String =
    name.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() }
