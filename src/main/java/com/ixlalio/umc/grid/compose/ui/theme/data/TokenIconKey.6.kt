/*
 * Lists icon identifiers from the communication group as a closed set of singleton objects, each
 * passing a fixed hyphenated key and a space-separated display name up to the sealed base class.
 * Because the base is sealed, a `when` over TokenIconKey can be checked for exhaustiveness, so
 * adding an object here forces every such `when` without an else branch to handle it. Callers pass
 * the objects around and read `key` when a string identifier is needed, or `displayName` for
 * readable text.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

/** Type-safe key and display name of an icon in the design system. */
sealed class TokenIconKey(open val key: String, open val displayName: String) {
    /**
     * For each object shown, the key and display name follow one rule from the object name: every
     * capital-letter word boundary becomes a hyphen in the lowercase key and a space in the
     * display name. For example, CommunicationAddressBook gives "communication-address-book" and
     * "Communication Address Book". Being a `data object`, its generated toString returns the
     * object name, such as "CommunicationAddressBook", not the key, so code that needs the key
     * string must read `key` explicitly.
     */
    data object CommunicationAddressBook : TokenIconKey(key = "communication-address-book", displayName = "Communication Address Book")
    data object CommunicationArchive : TokenIconKey(key = "communication-archive", displayName = "Communication Archive")
    data object CommunicationArchiveDownload : TokenIconKey(key = "communication-archive-download", displayName = "Communication Archive Download")
    /**
     * The Download, Restore and Upload variants extend the archive key with one more segment, so a
     * lookup that matches on a key prefix would return all of them together with the plain archive
     * key.
     */
    data object CommunicationArchiveRestore : TokenIconKey(key = "communication-archive-restore", displayName = "Communication Archive Restore")
    data object CommunicationArchiveUpload : TokenIconKey(key = "communication-archive-upload", displayName = "Communication Archive Upload")
    data object CommunicationArticle : TokenIconKey(key = "communication-article", displayName = "Communication Article")
    data object CommunicationArticleAdd : TokenIconKey(key = "communication-article-add", displayName = "Communication Article Add")
    data object CommunicationArticlePhone : TokenIconKey(key = "communication-article-phone", displayName = "Communication Article Phone")
    data object CommunicationAttachFile : TokenIconKey(key = "communication-attach-file", displayName = "Communication Attach File")
    data object CommunicationAttachFileAdd : TokenIconKey(key = "communication-attach-file-add", displayName = "Communication Attach File Add")
    data object CommunicationAttachment : TokenIconKey(key = "communication-attachment", displayName = "Communication Attachment")
    data object CommunicationAttachmentAdd : TokenIconKey(key = "communication-attachment-add", displayName = "Communication Attachment Add")
    /**
     * Off and Remove are separate keys, each with its own object, so a caller that needs either
     * variant must reference the specific object.
     */
    data object CommunicationAttachmentOff : TokenIconKey(key = "communication-attachment-off", displayName = "Communication Attachment Off")
    data object CommunicationAttachmentRemove : TokenIconKey(key = "communication-attachment-remove", displayName = "Communication Attachment Remove")
    /**
     * Voicemails and its Add, Off and Remove variants repeat the suffix pattern of the plain
     * attachment keys above, with "voicemails" inserted as an extra segment.
     */
    data object CommunicationAttachmentVoicemails : TokenIconKey(key = "communication-attachment-voicemails", displayName = "Communication Attachment Voicemails")
    data object CommunicationAttachmentVoicemailsAdd : TokenIconKey(key = "communication-attachment-voicemails-add", displayName = "Communication Attachment Voicemails Add")
    data object CommunicationAttachmentVoicemailsOff : TokenIconKey(key = "communication-attachment-voicemails-off", displayName = "Communication Attachment Voicemails Off")
    data object CommunicationAttachmentVoicemailsRemove : TokenIconKey(key = "communication-attachment-voicemails-remove", displayName = "Communication Attachment Voicemails Remove")
    data object CommunicationAtSymbol : TokenIconKey(key = "communication-at-symbol", displayName = "Communication At Symbol")
    /**
     * "Audiocall" is kept as one word, so the key uses "audiocall" with no hyphen inside it,
     * unlike the "call-…" keys further down; a key built as "audio-call-…" would match none of
     * these objects.
     */
    data object CommunicationAudiocallEndTimes : TokenIconKey(key = "communication-audiocall-end-times", displayName = "Communication Audiocall End Times")
    data object CommunicationAudiocallIn : TokenIconKey(key = "communication-audiocall-in", displayName = "Communication Audiocall In")
    data object CommunicationAudiocallMissed : TokenIconKey(key = "communication-audiocall-missed", displayName = "Communication Audiocall Missed")
    /**
     * Border variants such as this one and CommunicationAudiocallRejectedBorder append "-border"
     * to an existing key, and the base key stays a separate object.
     */
    data object CommunicationAudiocallMissedBorder : TokenIconKey(key = "communication-audiocall-missed-border", displayName = "Communication Audiocall Missed Border")
    data object CommunicationAudiocallOff : TokenIconKey(key = "communication-audiocall-off", displayName = "Communication Audiocall Off")
    data object CommunicationAudiocallOn : TokenIconKey(key = "communication-audiocall-on", displayName = "Communication Audiocall On")
    data object CommunicationAudiocallOut : TokenIconKey(key = "communication-audiocall-out", displayName = "Communication Audiocall Out")
    data object CommunicationAudiocallRejected : TokenIconKey(key = "communication-audiocall-rejected", displayName = "Communication Audiocall Rejected")
    data object CommunicationAudiocallRejectedBorder : TokenIconKey(key = "communication-audiocall-rejected-border", displayName = "Communication Audiocall Rejected Border")
    /**
     * The Rotate suffix follows the same rule as Border, giving the key
     * "communication-audiocall-rejected-rotate".
     */
    data object CommunicationAudiocallRejectedRotate : TokenIconKey(key = "communication-audiocall-rejected-rotate", displayName = "Communication Audiocall Rejected Rotate")
    data object CommunicationAutoAttendant : TokenIconKey(key = "communication-auto-attendant", displayName = "Communication Auto Attendant")
    data object CommunicationCallCancel : TokenIconKey(key = "communication-call-cancel", displayName = "Communication Call Cancel")
    data object CommunicationCallForwardBusy : TokenIconKey(key = "communication-call-forward-busy", displayName = "Communication Call Forward Busy")
    /**
     * This key and the Noanswer key below differ only in their last segment ("no" against
     * "noanswer"), so any matching by key must compare whole strings, because a prefix test on
     * "communication-call-forward-no" would also match the Noanswer key.
     */
    data object CommunicationCallForwardNo : TokenIconKey(key = "communication-call-forward-no", displayName = "Communication Call Forward No")
    data object CommunicationCallForwardNoanswer : TokenIconKey(key = "communication-call-forward-noanswer", displayName = "Communication Call Forward Noanswer")
    data object CommunicationCallForwardOffHours : TokenIconKey(key = "communication-call-forward-off-hours", displayName = "Communication Call Forward Off Hours")
    data object CommunicationCallForwardToVoicemail : TokenIconKey(key = "communication-call-forward-to-voicemail", displayName = "Communication Call Forward To Voicemail")
    data object CommunicationCallForwardUnconditional : TokenIconKey(key = "communication-call-forward-unconditional", displayName = "Communication Call Forward Unconditional")
    /**
     * Acronyms are written as ordinary words, so Gsm gives "gsm" in the key and "Gsm" in the
     * display name, not all capitals; CommunicationCallVoip follows the same casing.
     */
    data object CommunicationCallGsm : TokenIconKey(key = "communication-call-gsm", displayName = "Communication Call Gsm")
    data object CommunicationCallIncoming : TokenIconKey(key = "communication-call-incoming", displayName = "Communication Call Incoming")
    data object CommunicationCallLoop : TokenIconKey(key = "communication-call-loop", displayName = "Communication Call Loop")
    data object CommunicationCallMerge : TokenIconKey(key = "communication-call-merge", displayName = "Communication Call Merge")
    data object CommunicationCallMissed : TokenIconKey(key = "communication-call-missed", displayName = "Communication Call Missed")
    /**
     * The repeated word in this name carries through unchanged, giving the key
     * "communication-call-new-call".
     */
    data object CommunicationCallNewCall : TokenIconKey(key = "communication-call-new-call", displayName = "Communication Call New Call")
    data object CommunicationCallOutgoing : TokenIconKey(key = "communication-call-outgoing", displayName = "Communication Call Outgoing")
    data object CommunicationCallParallelCall : TokenIconKey(key = "communication-call-parallel-call", displayName = "Communication Call Parallel Call")
    data object CommunicationCallPark : TokenIconKey(key = "communication-call-park", displayName = "Communication Call Park")
    data object CommunicationCallPhonebook : TokenIconKey(key = "communication-call-phonebook", displayName = "Communication Call Phonebook")
    /**
     * The Alt and Colleagues variants add one segment after "phonebook", following the same suffix
     * pattern as the archive keys.
     */
    data object CommunicationCallPhonebookAlt : TokenIconKey(key = "communication-call-phonebook-alt", displayName = "Communication Call Phonebook Alt")
    data object CommunicationCallPhonebookColleagues : TokenIconKey(key = "communication-call-phonebook-colleagues", displayName = "Communication Call Phonebook Colleagues")
    data object CommunicationCallQueue : TokenIconKey(key = "communication-call-queue", displayName = "Communication Call Queue")
    data object CommunicationCallRepeat : TokenIconKey(key = "communication-call-repeat", displayName = "Communication Call Repeat")
    data object CommunicationCallSpeedDial : TokenIconKey(key = "communication-call-speed-dial", displayName = "Communication Call Speed Dial")
    data object CommunicationCallSplit : TokenIconKey(key = "communication-call-split", displayName = "Communication Call Split")
    data object CommunicationCallSwap : TokenIconKey(key = "communication-call-swap", displayName = "Communication Call Swap")
    /**
     * Diagonal adds one segment to the swap key, so this key and CommunicationCallSwap are
     * distinct strings and belong to distinct objects.
     */
    data object CommunicationCallSwapDiagonal : TokenIconKey(key = "communication-call-swap-diagonal", displayName = "Communication Call Swap Diagonal")
    data object CommunicationCallUnanswered : TokenIconKey(key = "communication-call-unanswered", displayName = "Communication Call Unanswered")
    data object CommunicationCallVoicemail : TokenIconKey(key = "communication-call-voicemail", displayName = "Communication Call Voicemail")
    data object CommunicationCallVoip : TokenIconKey(key = "communication-call-voip", displayName = "Communication Call Voip")
    data object CommunicationCallWaiting : TokenIconKey(key = "communication-call-waiting", displayName = "Communication Call Waiting")
    data object CommunicationChannel : TokenIconKey(key = "communication-channel", displayName = "Communication Channel")
    /**
     * This object's key starts with "communication-connection-", the only such prefix in this
     * list; it still follows the same name-to-key rule, giving
     * "communication-connection-bluetooth".
     */
    data object CommunicationConnectionBluetooth : TokenIconKey(key = "communication-connection-bluetooth", displayName = "Communication Connection Bluetooth")
}
