/*
 * Defines a closed set of icon keys, each a singleton with a lowercase hyphenated icon name and a
 * display label fixed at creation. Because the base class is sealed and all its subtypes here are
 * objects, a when over TokenIconKey can cover every key without an else branch. All values are
 * read-only, so keys need no setup and no call order.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

// Nested data objects, one per icon key. Each object passes its icon name and label
// to the base class.
public sealed class TokenIconKey(
    public val iconName: String,
    public val label: String,
) {
    /**
     * As a data object, Backward gets a toString of "Backward" and an equals that matches only
     * itself.
     */
    public data object Backward : TokenIconKey("backward", "Backward")
    public data object Bookmark : TokenIconKey("bookmark", "Bookmark")
    public data object BookmarkFilled : TokenIconKey("bookmark-filled", "Bookmark Filled")
    /**
     * The label is not always built from the icon name: "call-incoming" maps to "Incoming", so
     * code needing display text should read label rather than reformat iconName.
     */
    public data object CallIncoming : TokenIconKey("call-incoming", "Incoming")
    public data object CallOutgoing : TokenIconKey("call-outgoing", "Outgoing")
    public data object CommunicationApple : TokenIconKey("communication-apple", "Communication Apple")
    public data object CommunicationAvEarphones : TokenIconKey("communication-av-earphones", "Communication Av Earphones")
    public data object CommunicationAvEqualizer : TokenIconKey("communication-av-equalizer", "Communication Av Equalizer")
    public data object CommunicationAvFitScreen : TokenIconKey("communication-av-fit-screen", "Communication Av Fit Screen")
    public data object CommunicationAvHd : TokenIconKey("communication-av-hd", "Communication Av Hd")
    public data object CommunicationAvHeadphones : TokenIconKey("communication-av-headphones", "Communication Av Headphones")
    /**
     * Icon names join the words of the object name with hyphens, so
     * CommunicationAvHeadphonesBluetooth becomes "communication-av-headphones-bluetooth"; string
     * lookups must use this exact form.
     */
    public data object CommunicationAvHeadphonesBluetooth : TokenIconKey("communication-av-headphones-bluetooth", "Communication Av Headphones Bluetooth")
    public data object CommunicationAvHeadphonesMic : TokenIconKey("communication-av-headphones-mic", "Communication Av Headphones Mic")
    public data object CommunicationAvMic : TokenIconKey("communication-av-mic", "Communication Av Mic")
    /**
     * MicOff and MicOn are keys apart from Mic, so showing another state means choosing another
     * object, not changing a field.
     */
    public data object CommunicationAvMicOff : TokenIconKey("communication-av-mic-off", "Communication Av Mic Off")
    public data object CommunicationAvMicOn : TokenIconKey("communication-av-mic-on", "Communication Av Mic On")
    public data object CommunicationAvMusic : TokenIconKey("communication-av-music", "Communication Av Music")
    public data object CommunicationAvNetwork : TokenIconKey("communication-av-network", "Communication Av Network")
    public data object CommunicationAvPlayerBackwards : TokenIconKey("communication-av-player-backwards", "Communication Av Player Backwards")
    public data object CommunicationAvPlayerBackwardsAlt : TokenIconKey("communication-av-player-backwards-alt", "Communication Av Player Backwards Alt")
    public data object CommunicationAvPlayerBackwardsFilled : TokenIconKey("communication-av-player-backwards-filled", "Communication Av Player Backwards Filled")
    public data object CommunicationAvPlayerBeginning : TokenIconKey("communication-av-player-beginning", "Communication Av Player Beginning")
    public data object CommunicationAvPlayerBeginningFilled : TokenIconKey("communication-av-player-beginning-filled", "Communication Av Player Beginning Filled")
    public data object CommunicationAvPlayerEnd : TokenIconKey("communication-av-player-end", "Communication Av Player End")
    public data object CommunicationAvPlayerEndFilled : TokenIconKey("communication-av-player-end-filled", "Communication Av Player End Filled")
    /**
     * Adding a key here breaks the build of each when used as an expression without else until the
     * new case is handled.
     */
    public data object CommunicationAvPlayerForward : TokenIconKey("communication-av-player-forward", "Communication Av Player Forward")

}
