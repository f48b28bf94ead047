package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.galvevik.vera.grid.portal.model.PortalVoicemailMessage
import com.galvevik.vera.grid.utils.PhonebookUtils
import com.ixlalio.umc.grid.compose.viewmodel.recent.CallLogData
import com.ixlalio.umc.grid.compose.viewmodel.recent.DataBundle
import com.ixlalio.umc.grid.compose.viewmodel.recent.LocalContactData
import com.ixlalio.umc.grid.compose.viewmodel.recent.NonUserExtensionData
import com.ixlalio.umc.grid.compose.viewmodel.recent.PhonebookContactData
import java.time.OffsetDateTime
import java.util.HashMap

class DataViewModel(application: Application) :
	AndroidViewModel(application) {

	companion object {
		private val TAG: String = DataViewModel::class.java.simpleName
	}

	private fun safeNormalizeNumber(number: String): String {
		// Input with any non-digit, such as a leading '+', is returned unchanged.
		if (!TextUtils.isDigitsOnly(number)) {
			return number
		}

		return try {
			PhonebookUtils.getE164Number(number, getAppContext(), true)
		} catch (error: Throwable) {
			Log.e(TAG, "safeNormalizeNumber failed for number=$number", error)
			number
		}
	}

	private fun safeParseOffsetDateTimeMillis(value: String?): Long {
		// Missing, blank or unparsable timestamps become 0, the epoch.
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

	private suspend fun mergeLogs(callLogs: List<CallLogData>): List<CallLogData> {
		// Fewer than two entries leaves nothing to merge, so the input list is returned itself.
		if (callLogs.size < 2) return callLogs
		// Output cannot exceed input count, so preallocate input size to avoid growth copies.
		val mergedLogs = ArrayList<CallLogData>(callLogs.size)

		callLogs.forEachIndexed { index, followUp ->
			yieldForMergeCancellation(index)

			val followUpSessionId = followUp.sessionId
			// Entries without a session id are never merged and keep their order.
			if (followUpSessionId.isNullOrEmpty()) {
				mergedLogs.add(followUp)
				return@forEachIndexed
			}

			// Only an entry with a non-empty sessionId can absorb later ones, so each session
			// keeps the position of its first entry and later entries fold into it. This linear
			// scan makes the merge quadratic in the number of logs.
			val existingIndex = mergedLogs.indexOfFirst {
				val existingSessionId = it.sessionId
				!existingSessionId.isNullOrEmpty() && existingSessionId == followUp.sessionId
			}
			if (existingIndex < 0) {
				mergedLogs.add(followUp)
				return@forEachIndexed
			}

			val existing = mergedLogs[existingIndex]
			// The follow-up's cType picks the merge rule; any value other than "queue" or "group"
			// is treated as a forwarded leg.
			mergedLogs[existingIndex] = when (followUp.cType) {
				"queue" -> mergeQueueFollowUp(existing, followUp)
				"group" -> mergeGroupFollowUp(existing, followUp)
				else -> mergeForwardedFollowUp(existing, followUp)
			}
		}

		return mergedLogs
	}

	private fun mergeQueueFollowUp(callLog: CallLogData, followUp: CallLogData): CallLogData =
		callLog.copy(cType = followUp.cType)

	private fun mergeGroupFollowUp(callLog: CallLogData, followUp: CallLogData): CallLogData =
		callLog.copy(
			cType = followUp.cType,
			answeredUser = callLog.answeredUser ?: followUp.answeredUser
		)

	private fun mergeForwardedFollowUp(callLog: CallLogData, followUp: CallLogData): CallLogData =
		mergeForwardedCallLegs(callLog, followUp)

	private suspend fun buildMergeLookups(data: DataBundle): MergeLookups {
		val vmMap = HashMap<String, PortalVoicemailMessage>(data.vms.size)
		data.vms.forEachIndexed { index, voicemail ->
			yieldForMergeCancellation(index)

			val id = voicemail.id.toString()
			// On duplicate keys the first entry wins in every lookup map.
			if (!vmMap.containsKey(id)) {
				vmMap[id] = voicemail
			}
		}

		val extensionMap = HashMap<String, NonUserExtensionData>(data.extensions.size)
		data.extensions.forEachIndexed { index, extension ->
			yieldForMergeCancellation(index)

			// Extensions without a number cannot be looked up, so they are skipped.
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

	private fun normalizeMergeLookupNumber(number: String?): String? {
		if (number == null) return null
		return try {
			PhonebookUtils.getE164NumberHacky(number, true)
		} catch (error: Throwable) {
			// Numbers that fail normalization get no lookup key at all.
			null
		}
	}

}
