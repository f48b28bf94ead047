/*
 * Defines a closed set of icon keys, each a nested object whose id is its label's words lowercased
 * and joined by hyphens. Because the class is sealed and every subtype is nested here, a `when`
 * over TokenIconKey with no else branch must name every key, so adding or removing one changes
 * what such a `when` must cover.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

// Singleton keys for design-token icons. Each key passes its id and label to
// the parent and, as a data object, has its own equality, hash and string form.
sealed class TokenIconKey(val id: String, val label: String) {

  /**
   * Equality and hashing come from the object type alone, not from id or label, so two keys
   * sharing an id would still compare unequal; nothing here checks that ids stay unique.
   */
  data object NotificationError : TokenIconKey(
    id = "notification-error",
    label = "Notification Error"
  )

  data object NotificationSuccess : TokenIconKey(
    id = "notification-success",
    label = "Notification Success"
  )

  data object NotificationWarning : TokenIconKey(
    id = "notification-warning",
    label = "Notification Warning"
  )

  /**
   * The generated toString returns the object name, here
   * OriginalColourForGeneratingThePrimaryBrandPalette, not the label, so text meant for display
   * comes from label.
   */
  data object OriginalColourForGeneratingThePrimaryBrandPalette : TokenIconKey(
    id = "original-colour-for-generating-the-primary-brand-palette",
    label = "Original Colour For Generating The Primary Brand Palette"
  )

  data object Redo : TokenIconKey(
    id = "redo",
    label = "Redo"
  )

  /**
   * Social keys share the socials- id prefix and the Socials label prefix.
   */
  data object SocialsApple : TokenIconKey(
    id = "socials-apple",
    label = "Socials Apple"
  )

  data object SocialsBehance : TokenIconKey(
    id = "socials-behance",
    label = "Socials Behance"
  )

  data object SocialsDribble : TokenIconKey(
    id = "socials-dribble",
    label = "Socials Dribble"
  )

  data object SocialsDropbox : TokenIconKey(
    id = "socials-dropbox",
    label = "Socials Dropbox"
  )

  data object SocialsIxlalio : TokenIconKey(
    id = "socials-ixlalio",
    label = "Socials Ixlalio"
  )

  data object SocialsFacebook : TokenIconKey(
    id = "socials-facebook",
    label = "Socials Facebook"
  )

  data object SocialsGoogle : TokenIconKey(
    id = "socials-google",
    label = "Socials Google"
  )

  data object SocialsInstagram : TokenIconKey(
    id = "socials-instagram",
    label = "Socials Instagram"
  )

  data object SocialsLinkedin : TokenIconKey(
    id = "socials-linkedin",
    label = "Socials Linkedin"
  )

  data object SocialsMicrosoft : TokenIconKey(
    id = "socials-microsoft",
    label = "Socials Microsoft"
  )

  data object SocialsNeutral : TokenIconKey(
    id = "socials-neutral",
    label = "Socials Neutral"
  )

  data object SocialsOutlook : TokenIconKey(
    id = "socials-outlook",
    label = "Socials Outlook"
  )

  data object SocialsPinterest : TokenIconKey(
    id = "socials-pinterest",
    label = "Socials Pinterest"
  )

  data object SocialsSnapchat : TokenIconKey(
    id = "socials-snapchat",
    label = "Socials Snapchat"
  )

  data object SocialsSpotify : TokenIconKey(
    id = "socials-spotify",
    label = "Socials Spotify"
  )

  data object SocialsTeams : TokenIconKey(
    id = "socials-teams",
    label = "Socials Teams"
  )

  data object SocialsTwitter : TokenIconKey(
    id = "socials-twitter",
    label = "Socials Twitter"
  )

  data object SocialsVimeo : TokenIconKey(
    id = "socials-vimeo",
    label = "Socials Vimeo"
  )

  data object SocialsWhatsapp : TokenIconKey(
    id = "socials-whatsapp",
    label = "Socials Whatsapp"
  )

  data object SocialsYoutube : TokenIconKey(
    id = "socials-youtube",
    label = "Socials Youtube"
  )

  data object SocialsZoom : TokenIconKey(
    id = "socials-zoom",
    label = "Socials Zoom"
  )

  /**
   * "Socials Zoommedia Zoom" becomes "socials-zoommedia-zoom", which stays distinct from
   * SocialsZoom's "socials-zoom".
   */
  data object SocialsZoommediaZoom : TokenIconKey(
    id = "socials-zoommedia-zoom",
    label = "Socials Zoommedia Zoom"
  )

  data object StarFilled : TokenIconKey(
    id = "star-filled",
    label = "Star Filled"
  )

  /**
   * Each key is created once, on first access, so every reference shares the same id and label
   * strings.
   */
  data object StarOutline : TokenIconKey(
    id = "star-outline",
    label = "Star Outline"
  )

}
