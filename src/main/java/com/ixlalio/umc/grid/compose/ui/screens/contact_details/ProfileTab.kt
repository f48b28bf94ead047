/*
 * Lists the two tab choices, Recents and Profile, for contact details.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

enum class ProfileTab {
    Recents,
    Profile
}
