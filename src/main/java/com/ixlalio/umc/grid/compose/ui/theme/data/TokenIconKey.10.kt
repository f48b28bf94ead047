/*
 * Defines a closed set of icon identifiers, each a singleton object holding a hyphenated key
 * string and a readable label. Both values are fixed in the constructor and never change, so each
 * entry can be compared by identity, used as a map key, or matched in an exhaustive when. Entries
 * fall into two groups by key prefix, media- and micro-.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

import androidx.compose.runtime.Stable

/**
 * Stable tells Compose that the properties never change after construction; this holds because key
 * and label are read-only Strings set once.
 */
@Stable
sealed class TokenIconKey(
    val key: String,
    val label: String
) {

    /**
     * Every entry follows one pattern: the key is the name's words lowercased and joined by
     * hyphens, and the label is the same words capitalised and spaced, e.g. MicroAvVolumeOff gives
     * "micro-av-volume-off" and "Micro Av Volume Off". As a data object, its toString returns the
     * object name rather than key, so code needing the string must read key.
     */
    data object MediaBehance : TokenIconKey(
        key = "media-behance",
        label = "Media Behance"
    )

    data object MediaDribble : TokenIconKey(
        key = "media-dribble",
        label = "Media Dribble"
    )

    data object MediaDropbox : TokenIconKey(
        key = "media-dropbox",
        label = "Media Dropbox"
    )

    data object MediaFacebook : TokenIconKey(
        key = "media-facebook",
        label = "Media Facebook"
    )

    data object MediaGoogle : TokenIconKey(
        key = "media-google",
        label = "Media Google"
    )

    data object MediaInstagram : TokenIconKey(
        key = "media-instagram",
        label = "Media Instagram"
    )

    data object MediaLinkedin : TokenIconKey(
        key = "media-linkedin",
        label = "Media Linkedin"
    )

    data object MediaMicrosoft : TokenIconKey(
        key = "media-microsoft",
        label = "Media Microsoft"
    )

    data object MediaOutlook : TokenIconKey(
        key = "media-outlook",
        label = "Media Outlook"
    )

    data object MediaPinterest : TokenIconKey(
        key = "media-pinterest",
        label = "Media Pinterest"
    )

    data object MediaSnapchat : TokenIconKey(
        key = "media-snapchat",
        label = "Media Snapchat"
    )

    data object MediaSpotify : TokenIconKey(
        key = "media-spotify",
        label = "Media Spotify"
    )

    data object MediaTeams : TokenIconKey(
        key = "media-teams",
        label = "Media Teams"
    )

    data object MediaVimeo : TokenIconKey(
        key = "media-vimeo",
        label = "Media Vimeo"
    )

    data object MediaWhatsapp : TokenIconKey(
        key = "media-whatsapp",
        label = "Media Whatsapp"
    )

    data object MediaX : TokenIconKey(
        key = "media-x",
        label = "Media X"
    )

    data object MediaYoutube : TokenIconKey(
        key = "media-youtube",
        label = "Media Youtube"
    )

    data object MediaZoom : TokenIconKey(
        key = "media-zoom",
        label = "Media Zoom"
    )

    /**
     * From here on keys carry the micro- prefix; all keys in the class are distinct, so a lookup
     * by key string matches at most one object.
     */
    data object MicroArrowDown : TokenIconKey(
        key = "micro-arrow-down",
        label = "Micro Arrow Down"
    )

    data object MicroArrowLeft : TokenIconKey(
        key = "micro-arrow-left",
        label = "Micro Arrow Left"
    )

    data object MicroArrowRight : TokenIconKey(
        key = "micro-arrow-right",
        label = "Micro Arrow Right"
    )

    data object MicroArrowTop : TokenIconKey(
        key = "micro-arrow-top",
        label = "Micro Arrow Top"
    )

    data object MicroAvVolumeOff : TokenIconKey(
        key = "micro-av-volume-off",
        label = "Micro Av Volume Off"
    )

    data object MicroAvVolumeUp : TokenIconKey(
        key = "micro-av-volume-up",
        label = "Micro Av Volume Up"
    )

    data object MicroCalendar : TokenIconKey(
        key = "micro-calendar",
        label = "Micro Calendar"
    )

    /**
     * Words are copied as they appear in the name, so the doubled Call stays in both key and
     * label.
     */
    data object MicroCallCallBusy : TokenIconKey(
        key = "micro-call-call-busy",
        label = "Micro Call Call Busy"
    )

    data object MicroCallCallEnd : TokenIconKey(
        key = "micro-call-call-end",
        label = "Micro Call Call End"
    )

    data object MicroCallCallTune : TokenIconKey(
        key = "micro-call-call-tune",
        label = "Micro Call Call Tune"
    )

    /**
     * When a new entry is added to this sealed class, every exhaustive when over TokenIconKey must
     * gain a branch for it or an else branch before it compiles.
     */
    data object MicroCallParallelCall : TokenIconKey(
        key = "micro-call-parallel-call",
        label = "Micro Call Parallel Call"
    )
}
