/*
 * Defines a closed set of singleton icon keys, each holding a hyphenated lowercase familyKey and a
 * space-separated accessibilityLabel made from the same words in title case. Callers pick a key
 * object and read its two properties. Nothing here computes or looks anything up, so both strings
 * are fixed at compile time. Because the parent is sealed, the compiler knows its subclasses and
 * can check a when over them for exhaustiveness. Each key is a data object, so its toString prints
 * the object name rather than either property.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

// Singleton keys for communication icons, each carrying its token id and accessibility label.
sealed class TokenIconKey(val familyKey: String, val accessibilityLabel: String) {

    /**
     * The object name joins the digits as X15, while familyKey splits them as x1-5 and the label
     * as X1 5. So the key string cannot be rebuilt just by lowercasing and hyphenating the object
     * name.
     */
    data object CommunicationAvSpeedX15 : TokenIconKey(
        familyKey = "communication-av-speed-x1-5",
        accessibilityLabel = "Communication Av Speed X1 5"
    )

    /**
     * Equality between keys is identity of the singleton, so every reference to this object
     * compares equal and hashes alike, which lets it serve as a map key without a custom equals.
     */
    data object CommunicationAvSpeedX2 : TokenIconKey(
        familyKey = "communication-av-speed-x2",
        accessibilityLabel = "Communication Av Speed X2"
    )

    data object CommunicationAvSubtitle : TokenIconKey(
        familyKey = "communication-av-subtitle",
        accessibilityLabel = "Communication Av Subtitle"
    )

    data object CommunicationAvTextToSpeech : TokenIconKey(
        familyKey = "communication-av-text-to-speech",
        accessibilityLabel = "Communication Av Text To Speech"
    )

    data object CommunicationAvVideo : TokenIconKey(
        familyKey = "communication-av-video",
        accessibilityLabel = "Communication Av Video"
    )

    data object CommunicationAvVideoOff : TokenIconKey(
        familyKey = "communication-av-video-off",
        accessibilityLabel = "Communication Av Video Off"
    )

    data object CommunicationAvVoice : TokenIconKey(
        familyKey = "communication-av-voice",
        accessibilityLabel = "Communication Av Voice"
    )

    data object CommunicationAvVoiceAlt : TokenIconKey(
        familyKey = "communication-av-voice-alt",
        accessibilityLabel = "Communication Av Voice Alt"
    )

    /**
     * The key strings follow a communication, group, item pattern: here the group is av and the
     * item is volume-down, which gives communication-av-volume-down.
     */
    data object CommunicationAvVolumeDown : TokenIconKey(
        familyKey = "communication-av-volume-down",
        accessibilityLabel = "Communication Av Volume Down"
    )

    data object CommunicationAvVolumeOff : TokenIconKey(
        familyKey = "communication-av-volume-off",
        accessibilityLabel = "Communication Av Volume Off"
    )

    data object CommunicationAvVolumeUp : TokenIconKey(
        familyKey = "communication-av-volume-up",
        accessibilityLabel = "Communication Av Volume Up"
    )

    /**
     * The word call appears twice in both strings because the group segment and the item segment
     * are both call, so a lookup by familyKey must keep the repeated word.
     */
    data object CommunicationCallCallBusy : TokenIconKey(
        familyKey = "communication-call-call-busy",
        accessibilityLabel = "Communication Call Call Busy"
    )

    data object CommunicationCallCallEnd : TokenIconKey(
        familyKey = "communication-call-call-end",
        accessibilityLabel = "Communication Call Call End"
    )

    data object CommunicationCallCallList : TokenIconKey(
        familyKey = "communication-call-call-list",
        accessibilityLabel = "Communication Call Call List"
    )

    data object CommunicationCallCallOff : TokenIconKey(
        familyKey = "communication-call-call-off",
        accessibilityLabel = "Communication Call Call Off"
    )

    data object CommunicationCallCallTune : TokenIconKey(
        familyKey = "communication-call-call-tune",
        accessibilityLabel = "Communication Call Call Tune"
    )

    data object CommunicationCallCollaboration : TokenIconKey(
        familyKey = "communication-call-collaboration",
        accessibilityLabel = "Communication Call Collaboration"
    )

    data object CommunicationCallConferenceOnHold : TokenIconKey(
        familyKey = "communication-call-conference-on-hold",
        accessibilityLabel = "Communication Call Conference On Hold"
    )

    data object CommunicationCallControlledDeviceRinging : TokenIconKey(
        familyKey = "communication-call-controlled-device-ringing",
        accessibilityLabel = "Communication Call Controlled Device Ringing"
    )

    /**
     * The label passes Crm exactly as written, in mixed case rather than as an all-caps acronym.
     */
    data object CommunicationCallCrm : TokenIconKey(
        familyKey = "communication-call-crm",
        accessibilityLabel = "Communication Call Crm"
    )

    data object CommunicationCallDialpad : TokenIconKey(
        familyKey = "communication-call-dialpad",
        accessibilityLabel = "Communication Call Dialpad"
    )

    data object CommunicationCallEndCollaboration : TokenIconKey(
        familyKey = "communication-call-end-collaboration",
        accessibilityLabel = "Communication Call End Collaboration"
    )

    data object CommunicationCallForwardBusy : TokenIconKey(
        familyKey = "communication-call-forward-busy",
        accessibilityLabel = "Communication Call Forward Busy"
    )

    data object CommunicationCallForwardCall : TokenIconKey(
        familyKey = "communication-call-forward-call",
        accessibilityLabel = "Communication Call Forward Call"
    )

    /**
     * accessibilityLabel is a fixed English string with no resource lookup, so it does not change
     * with the device locale.
     */
    data object CommunicationCallForwardNoAnswer : TokenIconKey(
        familyKey = "communication-call-forward-no-answer",
        accessibilityLabel = "Communication Call Forward No Answer"
    )

}
