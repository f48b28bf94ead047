package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevik.vera.grid.portal.PortalRepository
import com.galvevik.vera.grid.portal.model.PortalVoicemailMessage
import com.galvevik.vera.grid.settings.SettingsState
import com.galvevik.vera.grid.settings.SettingsStateProvider
import com.galvevik.vera.grid.utils.PhonebookUtils
import com.ixlalio.umc.grid.compose.data.repository.SharedPreferencesVoicemailTranscriptValidationCache
import com.ixlalio.umc.grid.compose.data.repository.VoicemailTranscriptValidationCache
import com.ixlalio.umc.grid.compose.viewmodel.recent.CallLogData
import com.ixlalio.umc.grid.compose.viewmodel.recent.ColigoUICallLog
import com.ixlalio.umc.grid.compose.viewmodel.recent.ContactRecentCriteria
import com.ixlalio.umc.grid.compose.viewmodel.recent.ContactsBundle
import com.ixlalio.umc.grid.compose.viewmodel.recent.ControlsBundle
import com.ixlalio.umc.grid.compose.viewmodel.recent.DataBundle
import com.ixlalio.umc.grid.compose.viewmodel.recent.LocalContactData
import com.ixlalio.umc.grid.compose.viewmodel.recent.NonUserExtensionData
import com.ixlalio.umc.grid.compose.viewmodel.recent.PhonebookContactData
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentFilter
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentListItem
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentRosterData
import com.ixlalio.umc.grid.compose.viewmodel.recent.RecentUiState
import com.ixlalio.umc.grid.compose.viewmodel.recent.ShomiPermissions
import com.ixlalio.umc.helper.FlavorHelper
import com.ixlalio.umca.App
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.*

class DataViewModel(
    app: Application
) : AndroidViewModel(app) {

    companion object {
        private val TAG = DataViewModel::class.simpleName
        private const val RECENTS_FILTERS_PREFS = "recents_filters"
        private const val SELECTED_RECENT_FILTERS_KEY = "selected_recent_filters"
        private const val MERGE_CANCELLATION_CHECK_INTERVAL = 8
        private const val TRANSCRIPTION_WAIT_PER_SEC = 200
    }

    private var activeVoicemailLoad: Job? = null
    private var voicemailReloadPending = false
    private var pendingRefreshToken = false
    private val voicemailLoadLock = Any()

    internal val portalRepository = PortalRepository()
    private val transcriptValidationCache: VoicemailTranscriptValidationCache =
        SharedPreferencesVoicemailTranscriptValidationCache(app)

    internal val callLogsFlow = MutableStateFlow<List<CallLogData>>(emptyList())
    internal val localContactsFlow = MutableStateFlow<List<LocalContactData>>(emptyList())
    internal val rosterContactsFlow = MutableStateFlow<List<RecentRosterData>>(emptyList())
    private val voicemailsFlow = MutableStateFlow<List<PortalVoicemailMessage>>(emptyList())
    internal val nonUserExtensionsFlow = MutableStateFlow<List<NonUserExtensionData>>(emptyList())
    internal val phonebookContactsFlow = MutableStateFlow<List<PhonebookContactData>>(emptyList())

    private val contactsBundle: Flow<ContactsBundle> = combine(
        rosterContactsFlow,
        nonUserExtensionsFlow,
        phonebookContactsFlow,
        localContactsFlow,
        ::ContactsBundle,
    )

    private val recentsPrefs: SharedPreferences = getApplication<Application>()
        .getSharedPreferences(RECENTS_FILTERS_PREFS, Context.MODE_PRIVATE)

    private val recentDataBundle: Flow<DataBundle> = combine(
        callLogsFlow,
        voicemailsFlow,
        contactsBundle,
        ::DataBundle,
    )

    private val query = MutableStateFlow("")
    private val expandedKey = MutableStateFlow<String?>(null)
    private val callMenuKey = MutableStateFlow<String?>(null)
    // Reads recentsPrefs during construction, so recentsPrefs must stay declared above this line;
    // otherwise it is still null here.
    private val selectedFilters = MutableStateFlow(readSelectedFilters())

    private val controlsBundle: Flow<ControlsBundle> = combine(
        query,
        selectedFilters,
        expandedKey,
        callMenuKey,
        ::ControlsBundle,
    )

    val mergedListFlow = MutableStateFlow<List<RecentListItem>>(emptyList())
    internal val filteredItemsFlow = MutableStateFlow<List<RecentListItem>>(emptyList())
    private val _shomiDetailsFilter = MutableStateFlow(false)
    val shomiDetailsFilter: StateFlow<Boolean> = _shomiDetailsFilter

    internal val _shomiFilteredItemsFlow = MutableStateFlow<List<RecentListItem>>(emptyList())
    val shomiFilteredItemsFlow: StateFlow<List<RecentListItem>> = _shomiFilteredItemsFlow

    // transcriptionScreenUI collects this eagerly in viewModelScope, so the upstream stays active
    // for the view model's lifetime, not only while the UI subscribes.
    val uiState: StateFlow<RecentUiState> = combine(
        controlsBundle,
        filteredItemsFlow,
        ::RecentUiState
    ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), RecentUiState())

    // Read once at construction; later provider changes appear only if this is reassigned.
    var settingsState: SettingsState? = SettingsStateProvider.getSettings()

    private val shomiPermissionsFlow = MutableStateFlow(
        ShomiPermissions(false, false, false, false)
    )
    // Null means no item is selected; the transcription state then resets to null.
    private val transcriptionOrSummaryID = MutableStateFlow<String?>(null)

    // Folds the selected call log into the transcription screen state, keeping the previous state as fallback.
    private val transcriptionScreenUI: StateFlow<ColigoUICallLog?> = combine(
        uiState,
        transcriptionOrSummaryID,
        ::TranscriptionCombineUiState
    ).runningFold(initial = null as ColigoUICallLog?, operation = { transcriptFlippingState, (recentUi, id) ->
        if (id == null) return@runningFold null

        val sourceLog =
            recentUi.filteredEntries.firstOrNull { it.coligoUICallLog.callID == id }?.coligoUICallLog
                ?: transcriptFlippingState?.coligoUICallLog
                ?: return@runningFold null

        val isInitial = transcriptFlippingState == null
        val cardTitle = when {
            // "Voicemail" is checked first, so a title containing both words becomes the voicemail
            // card. The result's title is replaced by cardTitle, and a fallback to the previous
            // state keeps that title.
            sourceLog.title?.contains("Voicemail", ignoreCase = true) == true -> "Voicemail"
            sourceLog.title?.contains("Shomi", ignoreCase = true) == true -> "Shomi analysis"
            else -> "Real-time transcription"
        }

        var transcriptText = "- session started -\n"

        if (sourceLog.isVoicemail.raw) {
            // When the transcription text itself mentions "transcript", the description is
            // preferred as the body.
            transcriptText =
                if (sourceLog.transcription?.contains("transcript", ignoreCase = true) == true)
                    "$transcriptText\n${sourceLog.description ?: sourceLog.transcription ?: ""}"
                else
                    "$transcriptText\n${sourceLog.transcription ?: sourceLog.description ?: ""}"

            transcriptText = "$transcriptText\n\n- transcription session ENDED -"
            transcriptText = "$transcriptText\n\n- summary session STARTED -"

            // The card preview holds at most the first 100 characters of the transcription.
            val transcriptSnippet = if (!sourceLog.transcription.isNullOrEmpty())
                listOf("(transcript) -", sourceLog.transcription.take(100))
            else emptyList()

            // On the first fold the summary is null, because the previous state is null there.
            val cardUi = CoBEXTranscriptionCardUI(
                title = cardTitle,
                transcript = if (transcriptSnippet.isEmpty()) sourceLog.description.orEmpty() else transcriptSnippet.joinToString(
                    " "
                ),
                summary = if (!isInitial) transcriptText else transcriptFlippingState?.transcription
            )

            // isLoading is true only on the first fold after a selection or reset.
            sourceLog.copy(
                title = cardTitle,
                isLoading = isInitial,
                description = cardUi.toLogDescription(),
                transcription = cardUi.toLogDescription()
            )
        } else {
            // One instant is taken so that line merging and the fallback timestamp agree.
            val nowInstant = Instant.now()
            val nowStr = nowInstant.getDateTimeInstantLocal()
            val existing = transcriptFlippingState

            val scriptOut = sourceLog.callScriptOutput

            // Lines parsed from the new description are combined with those from the previous
            // state's preparedInfo, merged, then trimmed to the last 10 lines.
            val timeline =
                (parseTimelineFromDescription(sourceLog.description) + existing?.preparedInfo?.let {
                    parseTimelineFromDescription(
                        it
                    )
                }.orEmpty())
                    .mergeTranscriptLines(now = nowInstant, fallbackTime = nowStr)
                    .limitToLast10WithMinimumOfSummary()

            val timelineDesc = timeline.joinToString(
                "\n"
            ) { item ->
                if (item.direction == SbcTranscriptionDirection.NONE && item.time.isNullOrBlank()) {
                    ""
                } else {
                    val timeText = item.time?.formatClockTime().orEmpty()
                    val dirLabel = when (item.direction) {
                        SbcTranscriptionDirection.IN -> "(user)"
                        SbcTranscriptionDirection.OUT -> "(other)"
                        SbcTranscriptionDirection.NONE -> "-"
                    }
                    if (timeText.isBlank()) "$dirLabel ${item.text}".trim()
                    else "$timeText $dirLabel ${item.text}".trim()
                }
            }

            // Unlike timelineDesc, this text omits timestamps.
            var timelineTx: String? = if (timeline.isEmpty()) null else
                timeline.joinToString("\n") { item ->
                    val label = when (item.direction) {
                        SbcTranscriptionDirection.IN -> "(user)"
                        SbcTranscriptionDirection.OUT -> "(other)"
                        SbcTranscriptionDirection.NONE -> "-"
                    }
                    "$label ${item.text}"
                }

            // An empty timeline keeps the previously shown text instead of blanking the screen.
            if (timelineTx == null && existing != null) {
                timelineTx = existing.preparedInfo?.takeIf { it.isNotBlank() }
                    ?: existing.description?.takeIf { it.isNotBlank() }
            }

            // Never true on the first fold, so the first state always takes the else branch with
            // isLoading false.
            val isRealtime =
                sourceLog.title?.contains("Real-time transcription", true) == true && !isInitial

            if (scriptOut.isNullOrBlank() && timelineTx == null && isRealtime) {
                val transcriptSnippet = if (!sourceLog.transcription.isNullOrEmpty())
                    listOf("(transcript) -", sourceLog.transcription.take(100))
                else emptyList()

                val cardUi = CoBEXTranscriptionCardUI(
                    title = cardTitle,
                    transcript = if (transcriptSnippet.isEmpty()) sourceLog.description.orEmpty() else transcriptSnippet.joinToString(
                        " "
                    ),
                    summary = if (!isInitial) transcriptText else transcriptFlippingState?.transcription
                )

                sourceLog.copy(
                    title = cardTitle,
                    isLoading = isInitial,
                    description = timelineDesc.ifBlank { sourceLog.description.orEmpty() }
                        .ifBlank { cardUi.toLogDescription() },
                    transcription = timelineTx.orEmpty().ifBlank { sourceLog.transcription.orEmpty() }
                        .ifBlank { cardUi.toLogDescription() },
                )
            } else {
                // Script output, when present, takes priority over the timeline for the
                // transcription text.
                sourceLog.copy(
                    title = cardTitle,
                    isLoading = false,
                    description = if (timelineDesc.isNotBlank()) timelineDesc else sourceLog.description,
                    transcription = scriptOut.orEmpty().ifBlank { timelineTx ?: sourceLog.transcription }
                )
            }
        }
    })
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        viewModelScope.launch(Dispatchers.Default) {
            // collectLatest cancels an unfinished merge as soon as any source flow emits, so only
            // the newest bundle's result reaches mergedListFlow.
            recentDataBundle.collectLatest { bundle: DataBundle ->

                val willMerge: Boolean =
                    bundle.callLogs.isNotEmpty() ||
                            bundle.voicemails.isNotEmpty() ||
                            bundle.contacts.hasContacts

                // With no calls, voicemails or contacts, the list is cleared directly and
                // mergeRecentEntries is never called.
                if (!willMerge) {
                    mergedListFlow.value = emptyList()
                    return@collectLatest
                }

                val merged: List<RecentListItem> =
                    mergeRecentEntries(
                        calls = bundle.callLogs,
                        voicemails = bundle.voicemails,
                        contactsBundle = bundle.contacts,
                        initials = { c ->
                            c.uiTitle(getApplication())
                        },
                        shouldCancel = {
                            !currentCoroutineContext().isActive
                        }
                    )

                // yield() is a cancellation point: if collectLatest has already moved on to a
                // newer bundle, this throws instead of publishing a merge built from stale data.
                yield()
                mergedListFlow.value = merged
            }
        }

        // Filtering reruns whenever either the merged list or any control (query, filters,
        // expanded or menu key) changes.
        viewModelScope.launch(Dispatchers.Default) {
            combine(
                mergedListFlow,
                controlsBundle,
                ::mergedListControlsCombiner
            ).collect { mergedListControls ->
                val output = filterRecentListForState(
                    items = mergedListControls.mergedList,
                    state = mergedListControls.controls
                )

                filteredItemsFlow.value = output
            }
        }

        // The Shomi list is derived from the same merged list, independently of the query and the
        // filter chips.
        viewModelScope.launch(Dispatchers.Default) {
            combine(
                mergedListFlow,
                _shomiDetailsFilter,
                ::shomiDetailsFilterCombiner
            ).collect { shomiDetailsFiltered ->
                val output = filterSHOMIRecentListForState(
                    items = shomiDetailsFiltered.mergedList,
                    state = shomiDetailsFiltered.shomiDetailsSwitchCheckboxActive
                )

                _shomiFilteredItemsFlow.value = output
            }
        }
    }

    private val appContext: Context
        get() = App.appContext

    // For the smart mobile flavor the default is null, which tells "never saved" apart from a
    // saved empty set. Only the first case falls back to ANALYSES; a user who cleared every filter
    // keeps an empty set.
    private fun readSelectedFilters(): Set<RecentFilter> {
        val stored = recentsPrefs.getStringSet(
            SELECTED_RECENT_FILTERS_KEY,
            if (FlavorHelper.isSmartMobileApp()) null else emptySet()
        )

        if (FlavorHelper.isSmartMobileApp() && stored == null) {
            return setOf(RecentFilter.ANALYSES)
        }

        // Stored names that no longer match a RecentFilter entry are dropped instead of failing
        // the whole read.
        return stored.orEmpty()
            .mapNotNull { runCatching { RecentFilter.valueOf(it) }.getOrNull() }
            .toSet()
    }

    private fun saveSelectedFilters(filters: Set<RecentFilter>) {
        recentsPrefs.edit()
            .putStringSet(
                SELECTED_RECENT_FILTERS_KEY,
                filters.map { it.name }.toSet()
            )
            .apply()
    }

    fun onQueryChanged(value: String) {
        query.value = value
    }

    fun onClearQuery() {
        query.value = ""
    }

    fun onItemTapped(itemKey: String) {
        // Tapping the expanded item again collapses it. Tapping another item moves the expansion
        // there.
        expandedKey.update { current -> if (current == itemKey) null else itemKey }
    }

    fun toggleFilter(filter: RecentFilter) {
        selectedFilters.update { current ->
            val next = if (current.contains(filter)) current - filter else current + filter

            // update may run this lambda more than once when writers race, so the save can repeat.
            // Each call writes the set that the lambda returns.
            saveSelectedFilters(next)

            next
        }
    }

    fun clearFilters() {
        selectedFilters.value = setOf()

        saveSelectedFilters(
            emptySet()
        )
    }
    fun setSelectedFilters(filters: Set<RecentFilter>) {
        selectedFilters.value = filters

        saveSelectedFilters(
            filters
        )
    }

    fun contactRecents(criteria: ContactRecentCriteria): Flow<List<RecentListItem>> {
        val normalizedNumbers = criteria.numbers
            .mapNotNull { raw -> normalizeContactNumber(raw) }
            .toSet()

        return mergedListFlow.map { merged ->
            merged.mapNotNull { item ->
                val entry = item as? RecentListItem.Entry
                    ?: return@mapNotNull null

                val source = entry.item
                // A null criteria.id never matches by id; such contacts match by number only.
                val byId = criteria.id != null && source.callID.raw == criteria.id
                val byNumber = source.numberOrContact.empty.not() &&
                        normalizeContactNumber(source.numberOrContact.raw) in normalizedNumbers

                when {
                    byId || byNumber ->
                        RecentListItem.Entry(source)

                    else -> null
                }
            }
        }.distinctUntilChanged()
    }
    // Strips the SIP domain first and then the scheme. For example, "sip:1001@host" becomes "1001"
    // before E.164 conversion. Blank input returns null, so it never matches a contact number.
    internal fun normalizeContactNumber(raw: String?): String? {
        if (raw == null) {
            return null
        }

        val cleaned = raw
            .substringBefore('@')
            .removePrefix("sip:")
            .trim()

        if (cleaned.isEmpty()) {
            return null
        }

        // Every casing of "anonymous" maps to the same lowercase key, so anonymous callers match
        // one another.
        if (cleaned.equals("anonymous", ignoreCase = true)) {
            return "anonymous"
        }

        // Falls back to the cleaned number when E.164 conversion fails.
        return runCatching {
            PhonebookUtils.getE164NumberHacky(cleaned, true)
        }.getOrElse { cleaned }
    }

    fun setShomiDetailsFilter(showShomiCalls: Boolean) {
        _shomiDetailsFilter.value = showShomiCalls
    }

    // Returns an empty string and logs the error when the resource cannot be resolved.
    private fun safeGetString(resId: Int): String =
        runCatching { appContext.getString(resId) }
            .getOrElse { e ->
                Log.e(TAG, "safeGetString failed for resId=$resId", e)
                ""
            }
}
