/*
 * Defines a closed set of icon keys as singleton data objects under one sealed base class, each
 * carrying a kebab-case token name and a title-cased display name. Both strings are literals
 * passed to the base constructor, so nothing derives one from the other at runtime, and an edit to
 * one must be mirrored in the other by hand. Because the base is sealed, a when over TokenIconKey
 * can cover its subclasses without an else branch.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

// Icon keys, each pairing a token name with a human-readable display name.
sealed class TokenIconKey(val name: String, val displayName: String) {

    /**
     * The display name is the token name split on hyphens with each word capitalised, so
     * "communication-av-player-forward-alt" becomes "Communication Av Player Forward Alt", and the
     * later keys follow the same rule.
     */
    data object CommunicationAvPlayerForwardAlt : TokenIconKey(
        name = "communication-av-player-forward-alt",
        displayName = "Communication Av Player Forward Alt",
    )

    data object CommunicationAvPlayerForwardFilled : TokenIconKey(
        name = "communication-av-player-forward-filled",
        displayName = "Communication Av Player Forward Filled",
    )

    data object CommunicationAvPlayerHold : TokenIconKey(
        name = "communication-av-player-hold",
        displayName = "Communication Av Player Hold",
    )

    /**
     * Compared with CommunicationAvPlayerHold, the filled key adds "-filled" to the token name, "
     * Filled" to the display name and Filled to the identifier.
     */
    data object CommunicationAvPlayerHoldFilled : TokenIconKey(
        name = "communication-av-player-hold-filled",
        displayName = "Communication Av Player Hold Filled",
    )

    data object CommunicationAvPlayerNext : TokenIconKey(
        name = "communication-av-player-next",
        displayName = "Communication Av Player Next",
    )

    data object CommunicationAvPlayerNextFilled : TokenIconKey(
        name = "communication-av-player-next-filled",
        displayName = "Communication Av Player Next Filled",
    )

    /**
     * As a data object, this key's toString returns "CommunicationAvPlayerPause", the Kotlin
     * identifier, not the token name, so a lookup by token has to read name rather than toString.
     */
    data object CommunicationAvPlayerPause : TokenIconKey(
        name = "communication-av-player-pause",
        displayName = "Communication Av Player Pause",
    )

    data object CommunicationAvPlayerPauseAlt : TokenIconKey(
        name = "communication-av-player-pause-alt",
        displayName = "Communication Av Player Pause Alt",
    )

    data object CommunicationAvPlayerPauseFilled : TokenIconKey(
        name = "communication-av-player-pause-filled",
        displayName = "Communication Av Player Pause Filled",
    )

    data object CommunicationAvPlayerPlay : TokenIconKey(
        name = "communication-av-player-play",
        displayName = "Communication Av Player Play",
    )

    data object CommunicationAvPlayerPlayAlt : TokenIconKey(
        name = "communication-av-player-play-alt",
        displayName = "Communication Av Player Play Alt",
    )

    data object CommunicationAvPlayerPlayFilled : TokenIconKey(
        name = "communication-av-player-play-filled",
        displayName = "Communication Av Player Play Filled",
    )

    data object CommunicationAvPlayerPrevious : TokenIconKey(
        name = "communication-av-player-previous",
        displayName = "Communication Av Player Previous",
    )

    data object CommunicationAvPlayerPreviousFilled : TokenIconKey(
        name = "communication-av-player-previous-filled",
        displayName = "Communication Av Player Previous Filled",
    )

    data object CommunicationAvPlayerStop : TokenIconKey(
        name = "communication-av-player-stop",
        displayName = "Communication Av Player Stop",
    )

    data object CommunicationAvRaiseHand : TokenIconKey(
        name = "communication-av-raise-hand",
        displayName = "Communication Av Raise Hand",
    )

    data object CommunicationAvRecord : TokenIconKey(
        name = "communication-av-record",
        displayName = "Communication Av Record",
    )

    data object CommunicationAvShareScreen : TokenIconKey(
        name = "communication-av-share-screen",
        displayName = "Communication Av Share Screen",
    )

    data object CommunicationAvShareScreenOff : TokenIconKey(
        name = "communication-av-share-screen-off",
        displayName = "Communication Av Share Screen Off",
    )

    data object CommunicationAvSpeak : TokenIconKey(
        name = "communication-av-speak",
        displayName = "Communication Av Speak",
    )

    data object CommunicationAvSpeechToText : TokenIconKey(
        name = "communication-av-speech-to-text",
        displayName = "Communication Av Speech To Text",
    )

    data object CommunicationAvSpeedMeter : TokenIconKey(
        name = "communication-av-speed-meter",
        displayName = "Communication Av Speed Meter",
    )

    /**
     * The token "communication-av-speed-x0-5" keeps a hyphen between 0 and 5 that the identifier
     * CommunicationAvSpeedX05 drops, and the display name turns that hyphen into a space, giving
     * "X0 5".
     */
    data object CommunicationAvSpeedX05 : TokenIconKey(
        name = "communication-av-speed-x0-5",
        displayName = "Communication Av Speed X0 5",
    )

    /**
     * Each key exists as one instance, so == or a when branch matches by object identity rather
     * than by comparing the name strings.
     */
    data object CommunicationAvSpeedX1 : TokenIconKey(
        name = "communication-av-speed-x1",
        displayName = "Communication Av Speed X1",
    )
}
