/*
 * Defines a closed set of icon keys as singleton objects, each carrying a lowercase hyphenated
 * `value` string and a human-readable `description`. Because the class is sealed, a `when` over
 * `TokenIconKey` can be exhaustive without an `else` branch, so adding an object forces every such
 * `when` to handle it.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

/**
 * Every key's description is its value with the hyphens turned into spaces and each word
 * capitalized, for example "micro-txt-doc" becomes "Micro Txt Doc". Every value in the shown
 * objects is distinct.
 */
sealed class TokenIconKey(val value: String, val description: String) {
/**
 * As data objects, these singletons get `equals`, `hashCode` and a `toString` that returns the
 * object name, such as "NavigationReturn", not the `value` string.
 */
data object NavigationReturn : TokenIconKey("navigation-return", "Navigation Return")
    data object NavigationNext : TokenIconKey("navigation-next", "Navigation Next")
    data object NavigationMenu : TokenIconKey("navigation-menu", "Navigation Menu")
    data object NavigationCurrent : TokenIconKey("navigation-current", "Navigation Current")
    data object NavigationArrowLeft : TokenIconKey("navigation-arrow-left", "Navigation Arrow Left")
    data object NavigationArrowRight : TokenIconKey("navigation-arrow-right", "Navigation Arrow Right")
    data object NavigationArrowUp : TokenIconKey("navigation-arrow-up", "Navigation Arrow Up")
    data object NavigationArrowDown : TokenIconKey("navigation-arrow-down", "Navigation Arrow Down")
    data object NavigationChevronLeft : TokenIconKey("navigation-chevron-left", "Navigation Chevron Left")
    data object NavigationChevronRight : TokenIconKey("navigation-chevron-right", "Navigation Chevron Right")
    data object NavigationChevronUp : TokenIconKey("navigation-chevron-up", "Navigation Chevron Up")
    data object NavigationChevronDown : TokenIconKey("navigation-chevron-down", "Navigation Chevron Down")
    /**
     * The value is the object name split into lowercase hyphenated words: "Chevron", "Up", "Down"
     * gives "navigation-chevron-up-down".
     */
    data object NavigationChevronUpDown : TokenIconKey("navigation-chevron-up-down", "Navigation Chevron Up Down")
    data object NavigationMoreVertical : TokenIconKey("navigation-more-vertical", "Navigation More Vertical")
    data object NavigationMoreHorizontal : TokenIconKey("navigation-more-horizontal", "Navigation More Horizontal")
    data object NavigationSortUp : TokenIconKey("navigation-sort-up", "Navigation Sort Up")
    data object NavigationSortDown : TokenIconKey("navigation-sort-down", "Navigation Sort Down")
    data object NavigationSortLeft : TokenIconKey("navigation-sort-left", "Navigation Sort Left")
    data object NavigationSortRight : TokenIconKey("navigation-sort-right", "Navigation Sort Right")
    data object NavigationScrollUp : TokenIconKey("navigation-scroll-up", "Navigation Scroll Up")
    data object NavigationScrollDown : TokenIconKey("navigation-scroll-down", "Navigation Scroll Down")
    data object NavigationSortUpDown : TokenIconKey("navigation-sort-up-down", "Navigation Sort Up Down")

    /**
     * Keys whose value starts with "micro-" form a second group alongside the "navigation-" ones.
     */
    data object MicroTxtDoc : TokenIconKey("micro-txt-doc", "Micro Txt Doc")
    data object MicroUnlock : TokenIconKey("micro-unlock", "Micro Unlock")
    data object MicroUnmute : TokenIconKey("micro-unmute", "Micro Unmute")
    data object MicroUserSupervisor : TokenIconKey("micro-user-supervisor", "Micro User Supervisor")
    data object MicroUserUserAlt : TokenIconKey("micro-user-user-alt", "Micro User User Alt")
    data object MicroUserUserGroup : TokenIconKey("micro-user-user-group", "Micro User User Group")
}
