/*
 * Builds one newest-first list of recent calls and voicemails for the UI from call logs, portal
 * voicemails, roster users, non-user extensions, phonebook contacts and local contacts, and drives
 * the search, filter and expansion state around it. Each source is written into its own
 * MutableStateFlow by the on...Received entry points. Chained combine calls join these flows into
 * a DataBundle, and a collectLatest loop in init turns each bundle into mergedListFlow through
 * computeMergedList, so a newer bundle cancels a merge that is still running. mergedListFlow is
 * then combined with the controls and with the shomi details flag to feed two further collectors,
 * and uiState wraps the controls together with filteredItemsFlow. Portal voicemail loads run one
 * at a time behind a lock-guarded job slot that holds at most one pending reload, and transcript
 * availability is checked per voicemail and cached per account.
 */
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
import android.text.TextUtils
import java.time.OffsetDateTime
import java.util.HashMap
import com.galvevik.vera.R
import com.galvevik.vera.grid.helper.TimeConversionHelper
import com.ixlalio.umc.grid.compose.viewmodel.recent.CallDirection
import com.ixlalio.umc.utils.common.time.TimeUtils
import com.galvevik.vera.core.rest.RestTarget
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.avatar.AvatarProvider
import com.galvevik.vera.grid.callhistory.CallLog
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.grid.phonebook.PhonebookGroup
import com.galvevik.vera.grid.phonebook.clients.PhonebookGrouped
import com.galvevik.vera.grid.phonebook.local.LocalContact
import com.galvevik.vera.grid.roster.RosterNonUserExtension
import com.galvevik.vera.grid.roster.RosterUser
import com.ixlalio.umc.grid.compose.utils.PresenceType
import com.ixlalio.umc.helper.PhoneNumberMapper
import java.util.Locale
import java.util.Objects
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import com.galvevik.vera.grid.phonebook.local.LocalContactsProvider
import com.ixlalio.umc.utils.common.time.IMUtils
import kotlinx.coroutines.CoroutineStart
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import com.ixlalio.umc.grid.compose.data.repository.TranscriptValidationEntry
import com.ixlalio.umc.grid.compose.data.repository.TranscriptValidationPolicy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import com.ixlalio.umc.utils.ui.CountryCodeRepository

/**
 * Extends AndroidViewModel so the Application is at hand through getApplication, which the filter
 * preferences use; every coroutine here is launched in viewModelScope and ends when the view model
 * is cleared.
 */
class DataViewModel(
    app: Application
) : AndroidViewModel(app) {

    companion object {
        private val TAG = DataViewModel::class.simpleName
        /**
         * Name of the private SharedPreferences file that holds the persisted recent filters.
         */
        private const val RECENTS_FILTERS_PREFS = "recents_filters"
        /**
         * Key of the string set that stores the selected filters as RecentFilter enum names.
         */
        private const val SELECTED_RECENT_FILTERS_KEY = "selected_recent_filters"
        private const val MERGE_CANCELLATION_CHECK_INTERVAL = 8
        /**
         * Milliseconds of waiting allowed per second of call duration when deciding whether to
         * show the hourglass: a 30-second call gives 30 * 200 = 6000 ms after its end time.
         */
        private const val TRANSCRIPTION_WAIT_PER_SEC = 200

        // Voicemails always win; otherwise the direction comes from the call log,
        // with queue/group calls counted as incoming once someone answered them.
        private fun adjustCall(isVoicemail: Boolean, data: CallLogData): CallDirection {
            if (isVoicemail) {
                return CallDirection.VOICEMAIL
            }
            return when (data.direction) {
                "incoming" ->
                    if ((data.cType != "queue" && data.cType != "group") || data.answeredUser == null) {
                        if (data.duration != "0" && !Objects.equals(data.missed, "true")) {
                            CallDirection.INCOMING
                        } else {
                            CallDirection.MISSED
                        }
                    } else {
                        CallDirection.INCOMING
                    }
                "outgoing" -> CallDirection.OUTGOING
                "missed" -> CallDirection.MISSED
                else -> CallDirection.INCOMING
            }
        }

        /**
         * Outgoing calls are called back on the callee, or on pickedUpCaller when the callee is
         * null or empty; incoming, missed and voicemail calls use the caller. Any other direction
         * yields an empty string, and so does a missing value.
         */
        private fun resolveCallBackNumber(data: CallLogData, direction: CallDirection): String =
            when (direction) {
                CallDirection.OUTGOING ->
                    data.callee.takeUnless { it.isNullOrEmpty() } ?: data.pickedUpCaller ?: ""
                CallDirection.INCOMING, CallDirection.MISSED, CallDirection.VOICEMAIL ->
                    data.caller ?: ""
                else -> ""
            }

        /** Returns the file name of [path] without its extension, or null when that is empty. */
        private fun extractIdFromPath(path: String): String? =
            path.substringAfterLast("/").substringBeforeLast(".", "").takeIf { it.isNotEmpty() }
    }

    /**
     * Job of the portal voicemail load that is running, or null when none is; it is read and
     * written only while voicemailLoadLock is held.
     */
    private var activeVoicemailLoad: Job? = null
    /**
     * Set when a load is requested while another one is running; the completion handler of that
     * load consumes it and starts one more load.
     */
    private var voicemailReloadPending = false
    /**
     * OR of the refreshTokenFirst flags of all requests queued while a load was running, so a
     * single queued refresh request is enough to make the next load refresh the token.
     */
    private var pendingRefreshToken = false
    private val voicemailLoadLock = Any()

    internal val portalRepository = PortalRepository()
    /**
     * Stores transcript validation entries per account key, as built by transcriptCacheAccountKey.
     */
    private val transcriptValidationCache: VoicemailTranscriptValidationCache =
        SharedPreferencesVoicemailTranscriptValidationCache(app)

    /**
     * Source flows start empty. Every new value re-runs the combine chains below and, for call
     * logs, voicemails and contacts, a fresh merge.
     */
    internal val callLogsFlow = MutableStateFlow<List<CallLogData>>(emptyList())
    internal val localContactsFlow = MutableStateFlow<List<LocalContactData>>(emptyList())
    internal val rosterContactsFlow = MutableStateFlow<List<RecentRosterData>>(emptyList())
    private val voicemailsFlow = MutableStateFlow<List<PortalVoicemailMessage>>(emptyList())
    internal val nonUserExtensionsFlow = MutableStateFlow<List<NonUserExtensionData>>(emptyList())
    internal val phonebookContactsFlow = MutableStateFlow<List<PhonebookContactData>>(emptyList())

    /**
     * StateFlows always hold a value, so this combine emits at once with four empty lists and
     * again on each change of any one of them.
     */
    private val contactsBundle: Flow<ContactsBundle> = combine(
        rosterContactsFlow,
        localContactsFlow,
        nonUserExtensionsFlow,
        phonebookContactsFlow,
        ::ContactsBundle,
    )

    /**
     * The filter set survives restarts in this private preferences file.
     */
    private val recentsPrefs: SharedPreferences = getApplication<Application>()
        .getSharedPreferences(RECENTS_FILTERS_PREFS, Context.MODE_PRIVATE)

    /**
     * A new RecentDataBundleJob is created for each emission and called with the latest logs,
     * voicemails and contacts; the flow is cold and runs only while the init collector collects
     * it.
     */
    private val recentDataBundle: Flow<DataBundle> = combine(
        callLogsFlow,
        voicemailsFlow,
        contactsBundle,
    ) { logs, portalVoicemails, contacts -> RecentDataBundleJob()(logs, portalVoicemails, contacts) }

    private val query = MutableStateFlow("")
    private val expandedKey = MutableStateFlow<String?>(null)
    private val callMenuKey = MutableStateFlow<String?>(null)
    /**
     * readSelectedFilters reads recentsPrefs, so this property has to stay declared below
     * recentsPrefs; Kotlin initialises properties in declaration order, and moving it up would
     * read a field that is still null.
     */
    private val selectedFilters = MutableStateFlow(readSelectedFilters())

    private val controlsBundle: Flow<ControlsBundle> = combine(
        query,
        selectedFilters,
        expandedKey,
        callMenuKey,
        ::ControlsBundle,
    )

    /**
     * Written by the merge collector in init; contactRecents and removeVoicemail read it, and the
     * two filter collectors combine it with their controls.
     */
    val mergedListFlow = MutableStateFlow<List<RecentListItem>>(emptyList())
    internal val filteredItemsFlow = MutableStateFlow<List<RecentListItem>>(emptyList())
    private val _shomiDetailsFilter = MutableStateFlow(false)
    val shomiDetailsFilter: StateFlow<Boolean> = _shomiDetailsFilter

    internal val _shomiFilteredItemsFlow = MutableStateFlow<List<RecentListItem>>(emptyList())
    val shomiFilteredItemsFlow: StateFlow<List<RecentListItem>> = _shomiFilteredItemsFlow

    /**
     * WhileSubscribed(5000) keeps the upstream combine running for five seconds after the last
     * collector leaves, so a short configuration change does not restart it; until the first
     * emission the value is an empty RecentUiState().
     */
    val uiState: StateFlow<RecentUiState> = combine(
        controlsBundle,
        filteredItemsFlow,
    ) { controls, items -> controls.toInitialState(items) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), RecentUiState())

    /**
     * Read once at construction; computeMergedList uses it only for the dialing prefix passed to
     * resolveCountry, and a null value passes a null prefix.
     */
    var settingsState: SettingsState? = SettingsStateProvider.INSTANCE.getSettings()

    /**
     * All four permissions start off until setShomiPermissions is called.
     */
    val shomiPermissionsFlow = MutableStateFlow(
        ShomiPermissions(false, false, false, false)
    )
    /**
     * Id selected for the transcription or summary screen; null means nothing is selected.
     */
    private val transcriptionOrSummaryID = MutableStateFlow<String?>(null)

    // Folds the selected call log into the transcription screen state, keeping the previous state as fallback.
    val transcriptionScreenUI: StateFlow<ColigoUICallLog?> = combine(
        uiState,
        transcriptionOrSummaryID,
    ) { recentUi, id -> id to findTranscriptCallLog(recentUi, id) }
        .runningFold(initial = null as ColigoUICallLog?, operation = { transcriptFlippingState, (id, update) ->
            if (id == null) return@runningFold null
            transcriptFlippingState.withTranscriptUpdate(update)
        })
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        // collectLatest cancels the merge of an older bundle as soon as a newer one arrives; the
        // merge runs on Dispatchers.Default because it is CPU work, and its periodic yields are
        // where that cancellation takes effect.
        viewModelScope.launch(Dispatchers.Default) {
            recentDataBundle.collectLatest { bundle: DataBundle ->

                val willMerge: Boolean =
                    bundle.calls.isNotEmpty() ||
                            bundle.vms.isNotEmpty()

                // With no calls or voicemails, the list is cleared directly and
                // computeMergedList is never called.
                if (!willMerge) {
                    mergedListFlow.value = emptyList()
                    return@collectLatest
                }

                val merged: List<RecentListItem> = computeMergedList(bundle)

                // Checks for cancellation before publishing, so a result computed for a bundle
                // that has since been replaced is not written over the newer one.
                yield()
                mergedListFlow.value = merged
            }
        }

        // Re-runs the filter transform whenever the merged list or any control value changes; the
        // transform and collector both get this view model.
        viewModelScope.launch(Dispatchers.Default) {
            combine(
                mergedListFlow,
                controlsBundle,
            ) { items, controls -> ItemsFilterTransform(this@DataViewModel)(items, controls) }
                .collect(FilteredItemsCollector(this@DataViewModel))
        }

        // Same pattern for the shomi list, driven by the merged list and the details flag instead
        // of the controls.
        viewModelScope.launch(Dispatchers.Default) {
            combine(
                mergedListFlow,
                _shomiDetailsFilter,
            ) { items, shomiFilter -> ShomiFilterTransform(this@DataViewModel)(items, shomiFilter) }
                .collect(ShomiItemsCollector(this@DataViewModel))
        }
    }

    /**
     * Taken from App.appContext and not from getApplication; string lookups, number normalization
     * and date formatting all use it.
     */
    private val appContext: Context
        get() = App.appContext

    /**
     * In the smart mobile flavor the default is null, which tells "never saved" apart from "saved
     * as empty"; never saved gives the ANALYSES filter. In other flavors a missing key reads as an
     * empty set. Stored names that no longer match a RecentFilter constant make valueOf throw and
     * are dropped.
     */
    private fun readSelectedFilters(): Set<RecentFilter> {
        val stored = recentsPrefs.getStringSet(
            SELECTED_RECENT_FILTERS_KEY,
            if (FlavorHelper.isSmartMobileApp()) null else emptySet()
        )

        if (FlavorHelper.isSmartMobileApp() && stored == null) {
            return setOf(RecentFilter.ANALYSES)
        }

        return stored.orEmpty()
            .mapNotNull { runCatching { RecentFilter.valueOf(it) }.getOrNull() }
            .toSet()
    }

    /**
     * Writes the filters as enum names; apply stores them asynchronously without blocking the
     * caller.
     */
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

    /**
     * Tapping the expanded item collapses it and tapping any other one expands that item instead,
     * so at most one key is expanded at a time.
     */
    fun onItemTapped(itemKey: String) {
        expandedKey.update { current -> if (current == itemKey) null else itemKey }
    }

    /**
     * Adds the filter when it is absent and removes it when present. MutableStateFlow.update may
     * run its lambda more than once under contention, so the save inside it can repeat; the last
     * run writes the set that is stored.
     */
    fun toggleFilter(filter: RecentFilter) {
        selectedFilters.update { current ->
            val next = if (current.contains(filter)) current - filter else current + filter

            saveSelectedFilters(next)

            next
        }
    }

    /**
     * Clears both the live set and the stored one, so the next construction reads an empty set
     * rather than the flavor default.
     */
    fun clearFilters() {
        selectedFilters.value = setOf()

        saveSelectedFilters(
            emptySet()
        )
    }
    /**
     * Replaces the set as given and persists it at once.
     */
    fun setSelectedFilters(filters: Set<RecentFilter>) {
        selectedFilters.value = filters

        saveSelectedFilters(
            filters
        )
    }

    /**
     * Normalizes the contact's numbers once; nulls are dropped and duplicates collapse in the set.
     * distinctUntilChanged then suppresses equal consecutive lists so collectors only see real
     * changes.
     */
    fun contactRecents(criteria: ContactRecentCriteria): Flow<List<RecentListItem>> {
        val normalizedNumbers = criteria.numbers
            .mapNotNull { raw -> normalizeContactNumber(raw) }
            .toSet()

        return ContactRecentsFlow(mergedListFlow, this, criteria, normalizedNumbers).distinctUntilChanged()
    }
    /**
     * Cuts everything from '@' onward, then a leading "sip:", then trims. Example:
     * "sip:+4930123@host" becomes "+4930123" before the E.164 attempt, and "sip:Anonymous@x" gives
     * "anonymous". A null or empty result returns null.
     */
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

    /**
     * Returns an empty string, after logging, when the resource lookup throws, so display-name
     * resolution never fails on a missing string.
     */
    private fun safeGetString(resId: Int): String =
        runCatching { appContext.getString(resId) }
            .getOrElse { e ->
                Log.e(TAG, "safeGetString failed for resId=$resId", e)
                ""
            }

	/**
	 * Only digit-only strings go to getE164Number; a number such as "+4930123" or a SIP name
	 * contains other characters and is returned unchanged, as is any number whose conversion
	 * throws.
	 */
	private fun safeNormalizeNumber(number: String): String {
		if (!TextUtils.isDigitsOnly(number)) {
			return number
		}

		return try {
			PhonebookUtils.getE164Number(number, appContext, true)
		} catch (error: Throwable) {
			Log.e(TAG, "safeNormalizeNumber failed for number=$number", error)
			number
		}
	}

	/**
	 * Null, blank or unparseable timestamps give 0. computeMergedList then measures its hourglass
	 * age from the epoch, which in practice exceeds any pickup window, so such calls never show
	 * the hourglass.
	 */
	private fun safeParseOffsetDateTimeMillis(value: String?): Long {
		if (value.isNullOrBlank()) {
			return 0L
		}

		return try {
			OffsetDateTime.parse(value).toInstant().toEpochMilli()
		} catch (error: Throwable) {
			Log.e(TAG, "safeParseOffsetDateTimeMillis failed for value=$value", error)
			0L
		}
	}

	/**
	 * Keeps the position of the first leg of each session and folds later legs with the same
	 * sessionId into it, choosing the merge by the later leg's cType. Logs without a sessionId are
	 * never merged. Example: A(s1), B(no id), C(s1, "group") gives [mergeGroupFollowUp(A, C), B].
	 * Each lookup scans the output list, so the work grows with the square of the list size.
	 */
	private suspend fun mergeLogs(callLogs: List<CallLogData>): List<CallLogData> {
		if (callLogs.size < 2) return callLogs
		// Output cannot exceed input count, so preallocate input size to avoid growth copies.
		val mergedLogs = ArrayList<CallLogData>(callLogs.size)

		callLogs.forEachIndexed { index, followUp ->
			yieldForMergeCancellation(index)

			val followUpSessionId = followUp.sessionId
			if (followUpSessionId.isNullOrEmpty()) {
				mergedLogs.add(followUp)
				return@forEachIndexed
			}

			val existingIndex = mergedLogs.indexOfFirst {
				val existingSessionId = it.sessionId
				!existingSessionId.isNullOrEmpty() && existingSessionId == followUp.sessionId
			}
			if (existingIndex < 0) {
				mergedLogs.add(followUp)
				return@forEachIndexed
			}

			val existing = mergedLogs[existingIndex]
			mergedLogs[existingIndex] = when (followUp.cType) {
				"queue" -> mergeQueueFollowUp(existing, followUp)
				"group" -> mergeGroupFollowUp(existing, followUp)
				else -> mergeForwardedFollowUp(existing, followUp)
			}
		}

		return mergedLogs
	}

	/**
	 * Only the type is taken from the queue leg; every other field, answeredUser included, stays
	 * from the first leg.
	 */
	private fun mergeQueueFollowUp(callLog: CallLogData, followUp: CallLogData): CallLogData =
		callLog.copy(cType = followUp.cType)

	/**
	 * Keeps the first leg's answeredUser and takes the group leg's only when the first has none.
	 */
	private fun mergeGroupFollowUp(callLog: CallLogData, followUp: CallLogData): CallLogData =
		callLog.copy(
			cType = followUp.cType,
			answeredUser = callLog.answeredUser ?: followUp.answeredUser
		)

	private fun mergeForwardedFollowUp(callLog: CallLogData, followUp: CallLogData): CallLogData =
		mergeForwardedCallLegs(callLog, followUp)

	/**
	 * Builds the four lookup maps used by computeMergedList. In each map the first entry for a key
	 * wins and later duplicates are ignored. Extensions with a null extension and numbers whose
	 * normalization fails are left out. Each loop restarts its index at 0, so each one yields on
	 * its first element.
	 */
	private suspend fun buildMergeLookups(data: DataBundle): MergeLookups {
		val vmMap = HashMap<String, PortalVoicemailMessage>(data.vms.size)
		data.vms.forEachIndexed { index, voicemail ->
			yieldForMergeCancellation(index)

			// Keyed by the id's string form so it can be matched against the string voicemailId of
			// a call log.
			val id = voicemail.id.toString()
			if (!vmMap.containsKey(id)) {
				vmMap[id] = voicemail
			}
		}

		val extensionMap = HashMap<String, NonUserExtensionData>(data.extensions.size)
		data.extensions.forEachIndexed { index, extension ->
			yieldForMergeCancellation(index)

			val key = extension.extension ?: return@forEachIndexed
			if (!extensionMap.containsKey(key)) {
				extensionMap[key] = extension
			}
		}

		val phonebookMap = HashMap<String, PhonebookContactData>()
		data.phonebookContacts.forEachIndexed { index, contact ->
			yieldForMergeCancellation(index)

			contact.numbers.orEmpty().forEach { number ->
				val normalized = normalizeMergeLookupNumber(number.number)
				if (normalized != null && !phonebookMap.containsKey(normalized)) {
					phonebookMap[normalized] = contact
				}
			}
		}

		val localContactMap = HashMap<String, LocalContactData>()
		data.localContacts.forEachIndexed { index, contact ->
			yieldForMergeCancellation(index)

			contact.phones.orEmpty().forEach { number ->
				val normalized = normalizeMergeLookupNumber(number.phone)
				if (normalized != null && !localContactMap.containsKey(normalized)) {
					localContactMap[normalized] = contact
				}
			}
		}

		return MergeLookups(
			vmMap,
			extensionMap,
			phonebookMap,
			localContactMap
		)
	}

	/**
	 * Returns null for a null number or when the conversion throws, so such numbers are never used
	 * as keys and never match.
	 */
	private fun normalizeMergeLookupNumber(number: String?): String? {
		if (number == null) return null
		return try {
			PhonebookUtils.getE164NumberHacky(number, true)
		} catch (error: Throwable) {
			null
		}
	}


    /**
     * Turns a bundle into list items in three stages: lookups, merged call legs, then one item per
     * call plus one per voicemail that no call references. The result is sorted newest first.
     * Yields between and inside stages let collectLatest cancel a stale run.
     */
    internal suspend fun computeMergedList(data: DataBundle): List<RecentListItem> {
        yield()

        val lookups = buildMergeLookups(data)

        val unifiedCalls = mergeLogs(data.calls)

        val callItems = unifiedCalls.withIndex().mapNotNull { (index, callLogData) ->
            yieldForMergeCancellation(index)
            runCatching {
                // A call counts as a voicemail only when its voicemailId is present in the portal
                // voicemail list; an id unknown to the portal leaves it a normal call.
                val voicemail = callLogData.voicemailId?.let { lookups.voicemailById[it] }
                val callType = adjustCall(voicemail != null, callLogData)
                val callbackNumber = resolveCallBackNumber(callLogData, callType)

                // Matches the roster either by exact identity or when the roster extension
                // contains the callback number as a substring, for example extension "201" with
                // callback "201".
                val rosterMatchByIdentity = data.roster.firstOrNull { r ->
                    r.identity == callLogData.remoteIdentity || r.extension?.contains(callbackNumber) == true
                }

                // Non-user extensions are keyed by their raw extension string, so this is an exact
                // match on the unnormalized callback number.
                val nonUserContact = lookups.extensionByNumber[callbackNumber]

                // Normalized once and shared by the phonebook and local contact lookups; when
                // normalization fails both stay null.
                val normalizedCallback = normalizeMergeLookupNumber(callbackNumber)
                val phonebookContact = normalizedCallback?.let { lookups.phonebookByNormalizedNumber[it] }
                val localContact = normalizedCallback?.let { lookups.localByNormalizedNumber[it] }
                // Joins prefix, first and last name with spaces and trims. Example: prefix null,
                // first "Ana", last "Ruiz" gives "Ana Ruiz"; when all three are empty the result
                // is null and this candidate is skipped.
                val phonebookFullName = phonebookContact?.let {
                    buildString {
                        if (!it.prefix.isNullOrEmpty()) append(it.prefix)
                        if (!it.firstName.isNullOrEmpty()) append(" ${it.firstName}")
                        if (!it.lastName.isNullOrEmpty()) append(" ${it.lastName}")
                    }
                        .trim()
                        .takeIf(String::isNotEmpty)
                }

                // Candidates are passed in priority order: roster, non-user extension, phonebook,
                // then local contact.
                val baseName = resolveDisplayName(
                    prefix = callLogData.prefix,
                    direction = callType,
                    pickedUpCaller = callLogData.pickedUpCaller,
                    callee = callLogData.callee,
                    caller = callLogData.caller,
                    primaryName = rosterMatchByIdentity?.name,
                    secondaryName = nonUserContact?.displayName,
                    tertiaryName = phonebookFullName,
                    fallbackName = localContact?.name
                )
                // For a matched voicemail the portal flag decides; otherwise any non-null
                // transcription on the call log counts.
                val hasTranscript = if (voicemail != null) {
                    voicemail.hasTranscript == 1
                } else {
                    callLogData.transcription != null
                }
                // A voicemail is seen only when it matched and its isNew is 0; calls without a
                // voicemail are reported as not seen.
                val isRead = voicemail?.let { vm -> vm.isNew == 0 } == true
                val callEndTime = safeParseOffsetDateTimeMillis(callLogData.endTime)
                // Worked example: duration "30" gives a window of 6000 ms; a call with recording
                // "/x/rec1.wav" that ended 4000 ms ago has diff 4000 < 6000, so showHourglass is
                // true. A non-numeric duration gives a window of 0, which a past end time never
                // undercuts.
                val diff = System.currentTimeMillis() - callEndTime
                val duration = callLogData.duration?.toIntOrNull() ?: 0
                val pickupWindow = duration * TRANSCRIPTION_WAIT_PER_SEC
                val recordingId = callLogData.recording?.let { extractIdFromPath(it) }
                val isPickupCall =
                    recordingId != null && diff < pickupWindow
                // Queue or group calls that are not outgoing show the call log's own name. Other
                // calls show the name of the roster member whose extension contains
                // pickedUpExtension. Blank names become null.
                val answeredToName = callLogData.run {
                    if ((cType == "queue" || cType == "group") && callType != CallDirection.OUTGOING) {
                        name?.takeUnless { it.isBlank() }
                    } else {
                        pickedUpExtension?.let { pickedUpExtension ->
                            data.roster.find { it.extension?.contains(pickedUpExtension) == true }?.name?.takeUnless { it.isBlank() }
                        }
                    }
                }
                // The localized "to" text plus the name is appended to the display name below, so
                // a search on the answering person's name also finds the row.
                val showAnsweredBy = answeredToName?.let { name ->
                    " ${appContext.getString(R.string.to)} $name"
                }

                // The answering roster member is the one whose extension is contained in
                // answeredUser, or whose extension contains pickedUpBy.
                val user = data.roster.firstOrNull { r ->
                    r.extension?.let { extension ->
                        callLogData.answeredUser?.contains(extension) == true ||
                            callLogData.pickedUpBy?.let { extension.contains(it) } == true
                    } == true
                }

                // Roster member the call was forwarded to, matched by extension.
                val forwardedAgent = data.roster.firstOrNull { r ->
                    r.extension?.let { ext -> callLogData.forwardedTo?.let { fwd -> ext.contains(fwd) } } == true
                }

                // The country is looked up only when no contact of any kind matched, using the
                // settings dialing prefix when settings exist.
                val noContactFound = rosterMatchByIdentity == null && nonUserContact == null && phonebookContact == null && localContact == null
                val country = if (noContactFound) {
                    resolveCountry(callbackNumber, settingsState?.getDialingPrefix(appContext))
                } else null

                // A missing uuid gives an empty id. isAnswered compares the duration with "0", so
                // a null duration counts as answered.
                ColigoUICallLog(
                    id = callLogData.uuid ?: "",
                    name = showAnsweredBy?.let { baseName + it } ?: baseName,
                    time = TimeUtils.resolveTime(callLogData.startTime ?: ""),
                    startTimeMillis = TimeConversionHelper.parseDateToMillis(callLogData.startTime),
                    cType = callLogData.cType,
                    callee = callLogData.callee,
                    caller = callLogData.caller,
                    country = country,
                    answeredBy = user,
                    rosterData = rosterMatchByIdentity,
                    forwardedTo = forwardedAgent?.name,
                    topic = callLogData.topic,
                    pickedUpCaller = callLogData.pickedUpCaller,
                    callBackNumber = callbackNumber,
                    sessionId = callLogData.sessionId ?: "",
                    isTranscriptionAvailable = hasTranscript,
                    isCallRecordingAvailable = callLogData.recording != null,
                    isAnswered = callLogData.duration != "0",
                    voicemailId = voicemail?.id?.toString(),
                    callRecordingId = recordingId,
                    direction = callType,
                    showHourglass = isPickupCall,
                    isVoicemailSeen = isRead,
                    localContactData = localContact,
                    phonebookData = phonebookContact,
                    nonUserExtensionData = nonUserContact,
                    destinationName = answeredToName,
                    voicemail = voicemail,
                    rawCallLog = callLogData.rawCallLog
                )
            }.getOrElse {
                Log.e(TAG, "computeMergedList failed for call sessionId=${callLogData.sessionId}, uuid=${callLogData.uuid}", it)
                null // skips the failing item, no crash
            }
        }

        // Voicemail ids that some merged call already references; those voicemails appear only
        // through that call's row.
        val unifiedCallIds = unifiedCalls.mapNotNullTo(mutableSetOf()) { callData ->
            callData.voicemailId
        }

        // Every remaining voicemail becomes its own row; a null id becomes null, which is never in
        // the set, so such voicemails are always kept.
        val voicemailItems = data.vms.filter { voicemail ->
            voicemail.id?.toString() !in unifiedCallIds
        }.withIndex().map { (index, voicemail) ->
            yieldForMergeCancellation(index)
            // A blank caller keeps an empty raw number but is shown and called back as
            // "anonymous".
            val voicemailNumber = voicemail.caller ?: ""
            val voicemailDisplayNumber = when {
                voicemailNumber.isBlank() -> "anonymous"
                else -> voicemailNumber
            }
            val cleanedNumber = voicemailNumber.takeIf { it.isNotBlank() }

            // check roster
            val rosterMatchByNumber = cleanedNumber?.let { number ->
                data.roster.find { r ->
                    r.extension?.contains(number) == true
                }
            }

            // check non user extensions
            val nonUserMatch = lookups.extensionByNumber[voicemailNumber]

            // Uses normalizeContactNumber, which strips SIP parts and falls back to the cleaned
            // number when E.164 conversion fails. A key built this way may never equal the E.164
            // keys in the maps, and then neither contact matches.
            val normalizedNumber = normalizeContactNumber(voicemailNumber.takeIf { it.isNotBlank() })

            // check phonebook
            val phonebookMatch = normalizedNumber
                ?.let { lookups.phonebookByNormalizedNumber[it] }

            // check local contacts
            val localMatch = normalizedNumber
                ?.let { lookups.localByNormalizedNumber[it] }
            // Same name as the call path, built by dropping null or blank parts; all blank gives
            // null.
            val phonebookDisplayName = phonebookMatch?.let {
                listOf(it.prefix, it.firstName, it.lastName)
                    .filter { part -> !part.isNullOrBlank() }
                    .joinToString(" ")
                    .takeIf(String::isNotBlank)
            }

            // A non-blank profile name wins, then roster, non-user extension, phonebook and local
            // contact. The last resort is the shown number with its first character titlecased, so
            // "anonymous" becomes "Anonymous".
            val displayName = voicemail.profileName?.takeIf { it.isNotBlank() }
                ?: rosterMatchByNumber?.name
                ?: nonUserMatch?.displayName
                ?: (phonebookDisplayName ?: localMatch?.name)
                ?: voicemailDisplayNumber.replaceFirstChar { it.titlecase() }

            // The portal date is in seconds and is scaled to milliseconds, with a null date giving
            // 0. The "voicemail:" prefix on id and sessionId keeps these keys apart from call
            // uuids.
            ColigoUICallLog(
                id = "voicemail:${voicemail.id ?: ""}",
                name = displayName,
                time = TimeUtils.resolveTimestamp(voicemail.date?.toLong()?.times(1000) ?: 0),
                startTimeMillis = voicemail.date?.toLong()?.times(1000) ?: 0,
                cType = null,
                callee = null,
                caller = voicemailNumber,
                country = null,
                callBackNumber = voicemailDisplayNumber,
                isAnswered = true,
                sessionId = "voicemail:${voicemail.id ?: ""}",
                forwardedTo = null,
                showHourglass = false,
                pickedUpCaller = null,
                callRecordingId = null,
                isTranscriptionAvailable = voicemail.hasTranscript == 1,
                voicemailId = voicemail.id?.toString(),
                isCallRecordingAvailable = false,
                direction = CallDirection.VOICEMAIL,
                isVoicemailSeen = voicemail.isNew == 0,
                localContactData = localMatch,
                phonebookData = phonebookMatch,
                nonUserExtensionData = nonUserMatch,
                voicemail = voicemail,
                answeredBy = null,
                rosterData = rosterMatchByNumber,
                destinationName = null,
                rawCallLog = null,
            )
        }

        // Last cancellation point before the sort, so a bundle replaced meanwhile skips the
        // sorting work.
        yield()

        // Sized exactly for both lists so adding never regrows the array.
        val merged = ArrayList<RecentListItem>(callItems.size + voicemailItems.size)
        callItems.forEach { merged += RecentListItem.CallLogItem(it) }
        voicemailItems.forEach { merged += RecentListItem.CallLogItem(it) }
        // Newest first. The sort is stable, so on equal timestamps call items stay ahead
        // of voicemails.
        return merged.sortedWith(CallLogStartTimeComparator())
    }

    // ---- Internal helpers -------------------------------------------------
    /**
     * Yields on every eighth iteration so that coroutine cancellation can propagate
     * during long-running merge operations.
     */
    private suspend fun yieldForMergeCancellation(cancellationCheckInterval: Int) {
        // Index 0 also yields, so every loop that calls this yields on its first element; the
        // other yields fall on 8, 16, 24 and so on.
        if (cancellationCheckInterval % 8 == 0 ){
            yield() // Allow coroutine cancellation to propagate
        }
    }

    /**
     * Picks the name shown for a call: reserved numbers are capitalised and prefixed,
     * otherwise the first non-empty candidate name is used (the first three are skipped
     * in the smart mobile flavor), falling back to the normalized number.
     */
    private fun resolveDisplayName(
        prefix: String?,
        direction: CallDirection,
        callee: String?,
        pickedUpCaller: String?,
        caller: String?,
        primaryName: String?,
        secondaryName: String?,
        tertiaryName: String?,
        fallbackName: String?,
    ): String {
        // An empty prefix and a null prefix both become "", so only a real prefix is prepended to
        // a reserved number.
        val namePrefix = prefix?.takeIf { it.isNotEmpty() } ?: ""
        // Unlike resolveCallBackNumber, an empty callee is used as it is here; the pickedUpCaller
        // and the localized anonymous text are used only when it is null.
        val number = when (direction) {
            CallDirection.OUTGOING ->
                callee ?: pickedUpCaller ?: safeGetString(com.galvevik.vera.R.string.anonymous)
            CallDirection.INCOMING, CallDirection.MISSED, CallDirection.VOICEMAIL ->
                caller ?: safeGetString(com.galvevik.vera.R.string.anonymous)
            else -> safeGetString(com.galvevik.vera.R.string.unknown)
        }
        // Only digit-only numbers are converted to E.164; the reserved-number check and the final
        // fallback both use this result.
        val normalized = safeNormalizeNumber(number)
        // The lookup is case-insensitive: any casing of a reserved key is shown lowercase with its
        // first letter uppercased, so "XYZ" would become "Xyz", with the call's prefix in front.
        if (RestTarget.RESERVED_NUMBERS.containsKey(normalized.lowercase(Locale.ROOT))) {
            val reserved = normalized.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
            return namePrefix + reserved
        }
        // In the smart mobile flavor the roster, non-user extension and phonebook names are
        // skipped, and only the local contact name can replace the number.
        primaryName?.takeIf { it.isNotEmpty() && !FlavorHelper.isSmartMobileApp() }?.let { return it }
        secondaryName?.takeIf { it.isNotEmpty() && !FlavorHelper.isSmartMobileApp() }?.let { return it }
        tertiaryName?.takeIf { it.isNotEmpty() && !FlavorHelper.isSmartMobileApp() }?.let { return it }
        fallbackName?.takeIf { it.isNotEmpty() }?.let { return it }
        return normalized
    }

    /**
     * Setting null clears the selection, which makes transcriptionScreenUI fold back to null.
     */
    fun setSelectedTranscriptionOrSummaryId(id: String?){
        Log.i(TAG, "setSelectedVoicemailId::" + id)
        transcriptionOrSummaryID.value = id
    }


    /** True when there is already at least one recent-call row in memory. */
    fun areCallLogAvailable(): Boolean = callLogsFlow.value.isNotEmpty()

    // ````````````````````````````````````````````````````````````````````````````
    // 1.  CALL LOGS
    // ````````````````````````````````````````````````````````````````````````````
    fun onCallLogsReceived(newList: List<CallLog>) {
        // One list at a time, so lists that come one after another are published in that order.
        viewModelScope.launch(callLogsDispatcher) {
            CallLogsReceivedTask(this@DataViewModel, newList)()
        }
    }

    /**
     * One worker at a time on the IO pool runs the call log tasks in submission order. It is
     * declared after init, but it is only read when onCallLogsReceived runs, which is after
     * construction.
     */
    private val callLogsDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Every entry with the same sessionId is updated, since merged legs share it. Only recording,
     * transcription, topic and voicemailId are replaced, and null incoming values overwrite
     * existing ones.
     */
    fun onCallLogUpdated(callLog: CallLog) {
        viewModelScope.launch(Dispatchers.IO) {

            val currentList = callLogsFlow.value.map { existing ->
                if (existing.sessionId == callLog.sessionId) {
                    // keep the fields we actually expect to change
                    existing.copy(
                        recording = callLog.recording,
                        transcription = callLog.transcription,
                        topic = callLog.topic,
                        voicemailId = callLog.voicemailId,
                   )
                } else existing
            }

            // Apply the updated list on the main thread
            withContext(Dispatchers.Main) {

                // The rebuilt list is handed over on the main thread.
                CallLogUpdateApplier(this@DataViewModel, currentList)()
            }
        }
    }


    // ````````````````````````````````````````````````````````````````````````````
    // 2.  LOCAL CONTACTS
    // ````````````````````````````````````````````````````````````````````````````
    fun onLocalContactsReceived(contacts: List<LocalContact>) {
        // Converts and publishes the contacts off the main thread through the task, which gets
        // this view model.
        viewModelScope.launch(Dispatchers.IO) {
            LocalContactsReceivedTask(this@DataViewModel, contacts)()
        }
    }

    // ````````````````````````````````````````````````````````````````````````````
    // 3.  PHONEBOOK CONTACTS
    // ````````````````````````````````````````````````````````````````````````````
    fun onPhonebookContactsReceived(contacts: List<PhonebookContact>, grouped: PhonebookGrouped) {
        viewModelScope.launch(Dispatchers.IO){
            PhonebookContactsReceivedJob(contacts, this@DataViewModel, grouped)()
        }

    }

    // ````````````````````````````````````````````````````````````````````````````
    // 4.  VOICEMAILS
    // ````````````````````````````````````````````````````````````````````````````
    fun onVoicemailsReceived(newList: List<PortalVoicemailMessage>) {
        // Replaces the whole list on the caller's thread, which re-runs the merge directly.
        voicemailsFlow.update { newList }
    }

    // ````````````````````````````````````````````````````````````````````````````
    // 5.  ROSTER NON-USER EXTENSIONS
    // ````````````````````````````````````````````````````````````````````````````
    fun onRosterNonUserExtensions(list: List<RosterNonUserExtension>) {
        viewModelScope.launch(Dispatchers.IO) {
            RosterNonUserExtensionsJob(list, this@DataViewModel)()
        }
    }


    // ````````````````````````````````````````````````````````````````````````````
    // 6.  RECENT-ROSTER DATA
    // ````````````````````````````````````````````````````````````````````````````
    fun onUsersReceived(list: List<RosterUser>) {
        // The grid instance is obtained once and reused for every user's favourite check. String
        // fields default to "" when absent. The avatar link is null when no avatar provider is
        // set. Mapping runs on IO and publishing runs on main.
        viewModelScope.launch(Dispatchers.IO) {
            val gridInstance = GridProvider.INSTANCE.obtain(appContext)
            val mapped = list.map { user: RosterUser ->
               RecentRosterData(
                    id = user.getFieldValue(RosterUser.ID),
                    name = user.getFieldValue(RosterUser.DISPLAY_NAME) ?: "",
                    company = user.getFieldValue(RosterUser.COMPANY) ?: "",
                    identity = user.getFieldValue(RosterUser.IDENTITY) ?: "",
                    jobTitle = user.getFieldValue(RosterUser.JOB_TITLE) ?: "",
                    extension = user.getFieldValue(RosterUser.EXTENSION) ?: "",
                    avatarUrl = AvatarProvider.INSTANCE.getAvatar()
                        ?.getAvatarDownloadLink(user.getFieldValue(RosterUser.AVATAR)),
                   isFavorite = gridInstance.rosterManager.isFavouriteMember(user),
                    presenceType = resolvePresence(user),
                   roster =  user
                )
            }

            withContext(Dispatchers.Main) {
                UsersReceivedUpdate(mapped, this@DataViewModel)()
            }
        }
    }

    fun onUserUpdated(updated: RosterUser){
        viewModelScope.launch(Dispatchers.IO) {
            UserUpdatedJob(updated, this@DataViewModel)()
        }
    }

    /**
     * Maps the roster presence string; any other value, null included, gives UNKNOWN.
     */
    @Suppress("CognitiveComplexMethod")
    internal fun resolvePresence(user: RosterUser): PresenceType =
        when (user.presence) {
            "offline"    -> PresenceType.OFFLINE
            "online"     -> PresenceType.ONLINE
            "on-device"  -> PresenceType.ON_DEVICE
            "away"       -> PresenceType.AWAY
            "busy"       -> PresenceType.BUSY
            else         -> PresenceType.UNKNOWN
        }


    /**
     * Nested contact values are read under a "data." prefix. The numbers string is parsed into a
     * list and also kept raw, and the favourite flag is worked out from the grouped phonebook
     * passed in.
     */
    internal fun PhonebookContact.toPhoneBookContactData(phonebookGrouped: PhonebookGrouped): PhonebookContactData {
      // A contact is a favourite when one of its groups is a group of type "favorite".
      fun isFavorite(grouped: PhonebookGrouped, groupIds: List<String>): Boolean {
          // The contact is a favourite as soon as one group pair has type "favorite" and an id
          // that is among the contact's group ids; no match in any pair gives false.
          for (pair in grouped.copyCollection()) {
              if (pair.first.getValue(PhonebookGroup.TYPE) != null
                  && "favorite" == pair.first.getValue(PhonebookGroup.TYPE)
                  && groupIds.contains(pair.first.getValue(PhonebookGroup.ID))
              ) {
                  return true
              }
          }
          return false
      }

      return  PhonebookContactData(
             id = getFieldValue(PhonebookContact.ID),
             firstName = getFieldValue("data." + PhonebookContact.DATA_FIRST_NAME),
          lastName = getFieldValue("data." + PhonebookContact.DATA_LAST_NAME),
          prefix = getFieldValue("data." + PhonebookContact.PREFIX),
          jobTitle = getFieldValue("data." + PhonebookContact.JOB_TITLE),
          externalReference = getFieldValue(PhonebookContact.EXTERNAL_REFERENCE),
          mainGroupId = getFieldValue(PhonebookContact.MAIN_GROUP_ID),
          company = getFieldValue("data." + PhonebookContact.DATA_COMPANY_NAME),
          email = getFieldValue("data." + PhonebookContact.EMAIL),
          extension = getFieldValue("data." + PhonebookContact.EXTENSION),
          numbers = PhoneNumberMapper.getPhonebookContactPhoneNumbersList(
              getFieldValue("data." + PhonebookContact.DATA_NUMBERS),
              appContext
          ),
          numbersRaw =   getFieldValue("data." + PhonebookContact.DATA_NUMBERS),
          isFavorite = isFavorite(phonebookGrouped, getGroups() ))
    }

    /**
     * Converts SDK objects to UI data classes.
     */
    internal fun LocalContact.toLocalContactData(): LocalContactData {
        // The favourite flag is queried from LocalContactsProvider for each contact converted, not
        // taken from the contact itself.
        return LocalContactData(
            id = this.id,
            avatar = this.avatar,
            name = this.name,
            company = this.companyName,
            emails = this.emails,
            phones = this.phones,
            isFavorite = LocalContactsProvider.INSTANCE.get().isFavorite(this.id)
        )
    }

    /**
     * Copies each field as its raw string value; rawCallLog keeps a reference to the source
     * CallLog for later use.
     */
    internal fun CallLog.toCallLogData(): CallLogData {
        return CallLogData(
            uuid = this.uuid,
            startTime = this.getFieldValue(CallLog.START_TIME),
            sessionId = this.getFieldValue(CallLog.SESSION_ID),
            remoteIdentity = this.getFieldValue(CallLog.REMOTE_IDENTITY),
            endTime = this.getFieldValue(CallLog.END_TIME),
            duration = this.getFieldValue(CallLog.DURATION),
            direction = this.getFieldValue(CallLog.DIRECTION),
            caller = this.getFieldValue(CallLog.CALLER),
            callee = this.getFieldValue(CallLog.CALLEE),
            anonymous = this.getFieldValue(CallLog.ANONYMOUS),
            name = this.getFieldValue(CallLog.NAME),
            prefix = this.getFieldValue(CallLog.PREFIX),
            topic = this.getFieldValue(CallLog.TOPIC),
            transcription = this.getFieldValue(CallLog.TRANSCRIPTION),
            voicemailId = this.getFieldValue(CallLog.VOICEMAIL_ID),
            voicemailDuration = this.getFieldValue(CallLog.VOICEMAIL_DURATION),
            recording = this.getFieldValue(CallLog.RECORDING),
            pickedUpExtension = this.getFieldValue(CallLog.PICKED_UP_EXTENSION),
            pickedUpCaller = this.getFieldValue(CallLog.PICKED_UP_CALLER),
            pickedUpBy = this.getFieldValue(CallLog.PICKED_UP_BY),
            otherParty = this.getFieldValue(CallLog.OTHER_PARTY),
            missed = this.getFieldValue(CallLog.MISSED),
            callRecording = this.getFieldValue(CallLog.CALL_RECORDING),
            cType = this.getFieldValue(CallLog.CTYPE),
            answeredUser = this.getFieldValue(CallLog.ANSWERED_USER),
            cause = this.getFieldValue(CallLog.CAUSE),
            rawCallLog = this,
        )
    }

    /**
     * An empty filter set passes everything, and separators always pass. Filters combine with OR.
     * Voicemails match both MISSED and VOICEMAILS. ANALYSES needs both a transcript and a
     * recording, or a pending hourglass. Example: with {INCOMING}, an outgoing call with a
     * transcript and recording is hidden.
     */
    internal fun filterByType(item: RecentListItem, filters: Set<RecentFilter>): Boolean {
        if (filters.isEmpty()) return true
        return when (item) {
            is RecentListItem.DateSeparator -> true
            is RecentListItem.CallLogItem -> {
                val m = item.model
                val byMissed = filters.contains(RecentFilter.MISSED) &&
                    (m.direction == CallDirection.MISSED || m.direction == CallDirection.VOICEMAIL)
                val byIncoming = filters.contains(RecentFilter.INCOMING) &&
                    m.direction == CallDirection.INCOMING
                val byOutgoing = filters.contains(RecentFilter.OUTGOING) &&
                    m.direction == CallDirection.OUTGOING
                val byVoicemail = filters.contains(RecentFilter.VOICEMAILS) &&
                    m.direction == CallDirection.VOICEMAIL
                val byAnalyses = filters.contains(RecentFilter.ANALYSES) &&
                    ((m.isTranscriptionAvailable && m.isCallRecordingAvailable) || m.showHourglass)
                byMissed || byIncoming || byOutgoing || byVoicemail || byAnalyses
            }
        }
    }

    /**
     * Trims the query, then matches it case-insensitively anywhere in the displayed name,
     * including any appended answered-by text; a blank query passes every item.
     */
    internal fun filterByQuery(item: RecentListItem, query: String): Boolean {
        val q = query.trim()
        if (q.isEmpty()) return true
        return when (item) {
            is RecentListItem.DateSeparator -> true
            is RecentListItem.CallLogItem -> {
                contains(q, item.model.name)
            }
        }
    }

    private fun contains(q: String, value: String): Boolean =
        value.contains(q, ignoreCase = true)

    /**
     * Inserts a date separator whenever the formatted date ([IMUtils.parseDate]) changes between
     * consecutive call logs. Items without a start time are left out.
     */
    internal fun insertDateSeparators(items: List<RecentListItem>): List<RecentListItem> {
        // Existing separators and items without a start time are skipped. A separator is added for
        // the first item and whenever the formatted date changes, so the input must already be
        // sorted or a date can repeat. A formatting failure uses "" as key. Example: times on day
        // 1, day 1, day 2 give [sep1, a, b, sep2, c].
        var lastDateKey: String? = null
        val out: MutableList<RecentListItem> = ArrayList<RecentListItem>()
        for (item in items) {
            val ts: Long?
            when (item) {
                is RecentListItem.CallLogItem -> {
                    ts = item.model.startTimeMillis
                }

                is RecentListItem.DateSeparator -> {
                    ts = null
                }
            }
            if (ts == null) continue

            val dateKey = try {
                IMUtils.parseDate(ts, appContext)
            } catch (e: Throwable) {
                Log.e(TAG, "insertDateSeparators parseDate failed for ts=$ts", e)
                null
            } ?: ""

            if (lastDateKey == null || dateKey != lastDateKey) {
                out.add(RecentListItem.DateSeparator(dateKey))
                lastDateKey = dateKey
            }
            out.add(item)
        }
        return out
    }

    /**
     * Removes a call summary associated with the specified [uuid].
     *
     * @param uuid The unique identifier of the call summary to be removed.
     */
    fun removeCallSummary(uuid: String) {
        // Changes only the local copy of the logs; the change is built on IO and handed over on
        // the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            val updatedLogs = callLogsFlow.value.map { logData ->
                if (logData.uuid == uuid) {
                    // Clear the transcription and recording of the matching entry
                    logData.copy(transcription = null, recording = null)
                } else {
                    logData
                }
            }
            withContext(Dispatchers.Main){
                RemoveCallSummaryUpdate(this@DataViewModel, updatedLogs)()
            }
        }

    }

    /**
     * Removes the voicemail with the given ID from the local list.
     */
    fun removeVoicemail(voicemailID: String) {
        // The key is looked up before the voicemail is removed, because the next merge drops the
        // item. toInt throws NumberFormatException for a non-numeric id; in deleteVoicemail that
        // is caught by the surrounding try.
        val itemToRemove = mergedListFlow.value
            .filterIsInstance<RecentListItem.CallLogItem>()
            .find { it.model.voicemailId == voicemailID }
        val removedKey = itemToRemove?.stableKey
        voicemailsFlow.update { current ->
            current.filter { it.id != voicemailID.toInt() }
        }

        // Collapse the item if it was the expanded one
        expandedKey.update { if (it == removedKey) null else it }
    }

    /**
     * Deletes the voicemail with the given [voicemailID] by calling the server API first.
     * If the API call succeeds, the voicemail is also removed from the local list.
     * If the API call fails, the voicemail remains in the local list.
     */
    fun deleteVoicemail(voicemailID: String) {
        // Runs on the scope's main dispatcher and moves only the request to IO. The local list and
        // the cache entry are removed only after a successful response, and the cache entry only
        // when the id parses as an Int.
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    VoicemailDeleteRequest(this@DataViewModel, voicemailID)()
                }
                if (!response.isSuccessful) {
                    Log.e(TAG, "deleteVoicemail failed for id=$voicemailID, code=${response.code()}")
                    return@launch
                }

                removeVoicemail(voicemailID)
                removeTranscriptValidationFromCache(voicemailID.toIntOrNull() ?: return@launch)
            } catch (e: Throwable) {
                Log.e(TAG, "deleteVoicemail failed for id=$voicemailID", e)
            }
        }
    }

    /**
     * Collapses the currently expanded item (if any).
     */
    fun closeExpandedItem() {
        expandedKey.value = null
    }

    /**
     * Loads the portal voicemails. While a load is running, the request is remembered and
     * carried out once the running load has completed.
     */
    fun getPortalVoicemails(refreshTokenFirst: Boolean = false) {
        // Example: while load A runs, calls with false and then true leave one pending reload with
        // refreshToken true; when A completes, exactly one new load starts and refreshes the token
        // first.
        lateinit var loadJob: Job
        synchronized(voicemailLoadLock) {
            val currentLoad = activeVoicemailLoad
            if (currentLoad != null && !currentLoad.isCompleted) {
                voicemailReloadPending = true
                pendingRefreshToken = pendingRefreshToken || refreshTokenFirst
                return
            }
            voicemailReloadPending = false
            pendingRefreshToken = false
            // Started lazily so the job is stored in activeVoicemailLoad and has its completion
            // handler attached before its body can run.
            loadJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
                performPortalVoicemailLoad(refreshTokenFirst)
            }
            this.activeVoicemailLoad = loadJob
        }
        // The handler runs after success, failure or cancellation; it frees the slot only when it
        // still holds this job, then takes and resets both pending flags under the lock.
        loadJob.invokeOnCompletion {
            val reload: Boolean
            val refreshToken: Boolean
            synchronized(voicemailLoadLock) {
                if (activeVoicemailLoad === loadJob) {
                    activeVoicemailLoad = null
                }
                reload = voicemailReloadPending
                refreshToken = pendingRefreshToken
                voicemailReloadPending = false
                pendingRefreshToken = false
            }
            // Runs a reload that was requested while this load was active
            if (reload) {
                // Called outside the lock, since getPortalVoicemails takes the lock again itself.
                getPortalVoicemails(refreshToken)
            }
        }
        loadJob.start()
    }

    /** Releases the active slot when a load finishes and runs a queued reload if one was requested. */
    private fun onVoicemailLoadFinished(loadJob: Job?, throwable: Throwable?) {
        val (reloadNeeded, refreshToken) = synchronized(voicemailLoadLock) {
            if (activeVoicemailLoad !== loadJob) {
                return@synchronized false to false
            }
            activeVoicemailLoad = null
            val reloadNeeded = throwable == null && voicemailReloadPending
            val refreshToken = pendingRefreshToken
            voicemailReloadPending = false
            pendingRefreshToken = false
            reloadNeeded to refreshToken
        }
        if (reloadNeeded) {
            getPortalVoicemails(refreshToken)
        }
    }

    /**
     * Failures are only logged and voicemailsFlow is left untouched, so the previous list stays
     * visible. CancellationException is rethrown so cancellation still ends the job.
     */
    private suspend fun performPortalVoicemailLoad(refreshTokenFirst: Boolean) {
        try {
            val listResult = requestPortalVoicemailList(refreshTokenFirst)
            if (listResult is PortalVoicemailListResult.Failure) {
                if (listResult.error != null) {
                    Log.e(TAG, "getPortalVoicemails failed: ${listResult.reason}", listResult.error)
                } else {
                    Log.e(TAG, "getPortalVoicemails failed: ${listResult.reason}")
                }
                return
            }
            val voicemails = (listResult as PortalVoicemailListResult.Success).voicemails
            applyTranscriptValidationCache(voicemails)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.e(TAG, "getPortalVoicemails failed", e)
        }
    }

    /** Fetches the voicemail list, refreshing the portal token first when asked, retrying per VoicemailLoadRetryPolicy. */
    private suspend fun requestPortalVoicemailList(refreshTokenFirst: Boolean): PortalVoicemailListResult {
        // attempt starts at 1 and the loop runs while it is below 3, so there are at most two
        // passes. Example: the list call fails with a code the policy retries, so pass two
        // refreshes the token and lists again; if that also asks for a retry, the loop ends with
        // "retry_exhausted".
        var attempt = 1
        var refreshToken = refreshTokenFirst

        while (attempt < 3) {
            // stage names the step that was running when an exception arrived and prefixes the
            // failure reason, for example "list_network" or "token_refresh_IllegalStateException".
            var stage = if (refreshToken) "token_refresh" else "list"
            try {
                if (refreshToken) {
                    val refreshResponse = withContext(Dispatchers.IO) { portalRepository.refreshToken() }
                    if (!refreshResponse.isSuccessful) {
                        return PortalVoicemailListResult.Failure("token_refresh_http_${refreshResponse.code()}")
                    }
                    if (refreshResponse.body() == null) {
                        return PortalVoicemailListResult.Failure("token_refresh_empty_body")
                    }
                }

                stage = "list"
                val response = withContext(Dispatchers.IO) { portalRepository.getVoicemailMessages() }
                if (!response.isSuccessful) {
                    val reason = "list_http_${response.code()}"
                    if (VoicemailLoadRetryPolicy.shouldRetryHttp(attempt, response.code())) {
                        refreshToken = true
                        attempt++
                        continue
                    }
                    return PortalVoicemailListResult.Failure(reason)
                }
                val body = response.body() ?: return PortalVoicemailListResult.Failure("list_empty_body")
                return PortalVoicemailListResult.Success(body.result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                // If the coroutine was cancelled meanwhile, this throws the cancellation instead
                // of reporting a network failure.
                coroutineContext.ensureActive()
                val reason = "${stage}_network"
                if (!VoicemailLoadRetryPolicy.shouldRetryNetwork(attempt, e)) {
                    return PortalVoicemailListResult.Failure(reason, e)
                }
                // A network error during the token refresh retries the refresh; one during listing
                // retries the list call alone.
                refreshToken = stage == "token_refresh"
                attempt++
            } catch (e: Throwable) {
                coroutineContext.ensureActive()
                return PortalVoicemailListResult.Failure("${stage}_${e::class.java.simpleName}", e)
            }
        }
        return PortalVoicemailListResult.Failure("retry_exhausted")
    }

    // Applies cached transcript flags, validates voicemails that still need a check,
    // then publishes the results and stores them back in the cache.
    private suspend fun applyTranscriptValidationCache(voicemails: List<PortalVoicemailMessage>) {
        // Without an account key the cache is neither read nor written, but validation still runs.
        val accountKey = transcriptCacheAccountKey()
        val cachedEntries = accountKey?.let { readTranscriptValidationCache(it) } ?: emptyMap()
        // Only positive ids count as active; retainActiveEntries keeps the cached entries that go
        // with them.
        val activeIds = voicemails.mapNotNull { it.id?.takeIf { id -> id > 0 } }.toSet()
        val retainedEntries =
            TranscriptValidationPolicy.retainActiveEntries(cachedEntries, activeIds).toMutableMap()
        val validationTime = System.currentTimeMillis()
        // The first published flags come only from the cache: a voicemail with no cached entry
        // shows 0 even when the backend reports a transcript, until its validation succeeds.
        val localUpdated = voicemails.map { voicemail ->
            val entry = voicemail.id?.let { retainedEntries[it] }
            voicemail.copy(hasTranscript = entry?.hasTranscript?.toTranscriptFlag() ?: 0)
        }
        onVoicemailsReceived(localUpdated)
        // needsValidation gets the original backend flag and the cached entry, not the flags just
        // published.
        val idsNeedingValidation = voicemails.filter { voicemail ->
            val id = voicemail.id?.takeIf { it > 0 } ?: return@filter false
            TranscriptValidationPolicy.needsValidation(
                voicemailDateSeconds = voicemail.date,
                backendHasTranscript = voicemail.hasTranscript == 1,
                cached = retainedEntries[id],
                nowMillis = validationTime,
            )
        }

        // All checks run concurrently, each on IO, and the block waits for every one of them; a
        // cancellation in one cancels the others.
        val validationResults = coroutineScope {
            idsNeedingValidation.map { voicemail ->
                async {
                    TranscriptValidationRequestResult(
                        voicemail = voicemail,
                        result = validateTranscriptAvailability(requireNotNull(voicemail.id)),
                    )
                }
            }.awaitAll()
        }
        // A Failure result changes neither the flag nor the cache entry, so the cached value, or 0
        // when there is none, stays.
        val resolvedTranscriptFlags = buildMap {
            validationResults.forEach { request ->
                val id = request.voicemail.id ?: return@forEach
                val availability = when (request.result) {
                    TranscriptValidationResult.Available -> true
                    TranscriptValidationResult.Missing -> false
                    TranscriptValidationResult.Failure -> return@forEach
                }
                put(id, availability)
                retainedEntries[id] = TranscriptValidationEntry(
                    voicemailId = id,
                    hasTranscript = availability,
                    checkedAtMillis = System.currentTimeMillis(),
                    backendHadTranscriptAtCheck = request.voicemail.hasTranscript == 1,
                )
            }
        }

        if (resolvedTranscriptFlags.isNotEmpty()) {
            // Applied to the current value rather than to localUpdated, so a voicemail removed
            // meanwhile, for example by removeVoicemail, stays removed.
            voicemailsFlow.update { current ->
                current.map { voicemail ->
                    val availability = voicemail.id?.let { resolvedTranscriptFlags[it] }
                        ?: return@map voicemail
                    voicemail.copy(hasTranscript = availability.toTranscriptFlag())
                }
            }
        }

        if (accountKey == null) return
        // Only entries whose voicemail is both in the fetched list and still in the flow are
        // saved. A voicemail deleted during validation is therefore dropped from the cache.
        val currentIds = voicemailsFlow.value.mapNotNull { it.id?.takeIf { id -> id > 0 } }.toSet()
        replaceTranscriptValidationCache(
            accountKey = accountKey,
            entries = retainedEntries.values.filter {
                it.voicemailId in activeIds && it.voicemailId in currentIds
            },
        )
    }

    /**
     * A non-blank transcript text gives Available, a successful reply with blank or null text
     * gives Missing, and an HTTP error, a null body or a thrown error gives Failure.
     */
    private suspend fun validateTranscriptAvailability(
        voicemailId: Int,
    ): TranscriptValidationResult = withContext(Dispatchers.IO) {
        try {
            val response = portalRepository.getVoicemailTranscript(voicemailId.toString())
            if (!response.isSuccessful) {
                return@withContext TranscriptValidationResult.Failure
            }
            val payload = response.body()
                ?: return@withContext TranscriptValidationResult.Failure
            if (payload.result?.text?.isNotBlank() == true) {
                TranscriptValidationResult.Available
            } else {
                TranscriptValidationResult.Missing
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            currentCoroutineContext().ensureActive()
            TranscriptValidationResult.Failure
        }
    }

    /**
     * Builds "baseUrl:username:tokenId" with a trailing slash removed from the URL. It returns
     * null when there is no session, the username is blank or the URL is blank. A new token id
     * gives a new key, so entries stored under the old key are not read.
     */
    private suspend fun transcriptCacheAccountKey(): String? = withContext(Dispatchers.IO) {
        val session = portalRepository.getPortalSession() ?: return@withContext null
        val username = session.username?.takeIf(String::isNotBlank) ?: return@withContext null
        val baseUrl = session.baseUrl?.trim()
            ?.removeSuffix("/")
            ?.takeIf(String::isNotBlank)
            ?: return@withContext null
        "$baseUrl:$username:${session.tokenId}"
    }

    /**
     * A read failure is logged and treated as an empty cache, so every voicemail is then judged by
     * the policy without a cached entry.
     */
    private suspend fun readTranscriptValidationCache(
        accountKey: String,
    ): Map<Int, TranscriptValidationEntry> = try {
        transcriptValidationCache.read(accountKey)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Log.e(TAG, "Failed to read transcript validation cache", e)
        emptyMap()
    }

    /**
     * Write failures are only logged; the published voicemail flags are already set by then.
     */
    private suspend fun replaceTranscriptValidationCache(
        accountKey: String,
        entries: Collection<TranscriptValidationEntry>,
    ) {
        try {
            transcriptValidationCache.replace(accountKey, entries)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to write transcript validation cache", e)
        }
    }

    /**
     * Without an account key nothing is removed; failures are logged and cancellation is rethrown.
     */
    private suspend fun removeTranscriptValidationFromCache(voicemailId: Int) {
        val accountKey = transcriptCacheAccountKey() ?: return
        runCatching {
            transcriptValidationCache.remove(accountKey = accountKey, voicemailId = voicemailId)
        }.onFailure { e ->
            if (e is CancellationException) throw e
            Log.e(TAG, "Failed to remove transcript validation cache entry", e)
        }
    }

    /**
     * Returns null for an HTTP error, a missing body or text, or a thrown exception; ensureActive
     * makes a cancelled caller see the cancellation instead of null.
     */
    suspend fun getTranscriptionText(voicemailID: Int): String? {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                val response = portalRepository.getVoicemailTranscript(voicemailID.toString())
                if (response.isSuccessful) {
                    val res = response.body()
                    res?.result?.text
                } else null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ensureActive()
                Log.e(TAG, "Exception", e)
                null
            }
        }
    }

    fun setShomiPermissions(enabled: Boolean, canStartRecording: Boolean, canListenRecordings: Boolean, canShowTranscription: Boolean) {
        // Main.immediate applies the new value at once when the caller is already on the main
        // thread. copy takes the four values by position, so they must stay in the order of
        // ShomiPermissions' first four properties.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            shomiPermissionsFlow.value = shomiPermissionsFlow.value.copy(enabled, canStartRecording, canListenRecordings, canShowTranscription)
        }
    }

    /**
     * Returns the first non-user extension marked as shomi, or null when there is none.
     */
    fun getShomiContact(): NonUserExtensionData? =
        nonUserExtensionsFlow.value.firstOrNull { it.isShomi }

    /**
     * The country code list is fetched through CountryCodeRepository on every call.
     */
    fun resolveCountry(number: String, dialingPrefix: String?): String? =
        CountryCodeRepository.findCountryByPhoneNumber(
            rawNumber = number,
            countryCodes = CountryCodeRepository.getCountryCodes(appContext),
            context = appContext,
            dialingPrefix = dialingPrefix
        )

    /**
     * Matches the Int convention of hasTranscript, where 1 means a transcript is available and 0
     * means it is not.
     */
    private fun Boolean.toTranscriptFlag(): Int = if (this) 1 else 0

    /**
     * Voicemails are keyed by id string, non-user extensions by raw extension, and both contact
     * maps by E.164-normalized number.
     */
    private data class MergeLookups(
        val voicemailById: Map<String, PortalVoicemailMessage>,
        val extensionByNumber: Map<String, NonUserExtensionData>,
        val phonebookByNormalizedNumber: Map<String, PhonebookContactData>,
        val localByNormalizedNumber: Map<String, LocalContactData>
    )

    /**
     * Failure carries a short reason used in the log line and, for exceptions, the error itself.
     */
    private sealed class PortalVoicemailListResult {
        data class Success(val voicemails: List<PortalVoicemailMessage>) : PortalVoicemailListResult()
        data class Failure(val reason: String, val error: Throwable? = null) : PortalVoicemailListResult()
    }

    /**
     * Keeps the voicemail next to its result so the backend flag at check time can be stored in
     * the cache entry.
     */
    private data class TranscriptValidationRequestResult(
        val voicemail: PortalVoicemailMessage,
        val result: TranscriptValidationResult
    )

    // Outcome of a transcript validation.
    private sealed interface TranscriptValidationResult {
        data object Available : TranscriptValidationResult
        data object Missing : TranscriptValidationResult
        /**
         * Means the check could not be done; neither the published flag nor the cache is changed
         * for it.
         */
        data object Failure : TranscriptValidationResult
    }
}
