/*
 * Defines a fixed set of icon identifiers, each pairing a lowercase, hyphen-joined key with a
 * readable label. Because the class is sealed, a `when` over TokenIconKey can be exhaustive, so
 * adding an entry forces those expressions to handle it. The label is passed through NameCleaner
 * only when getCleaned is called.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

// Nested singleton objects for the icons. Each one passes its own icon
// name and label to the enclosing class.
sealed class TokenIconKey(val name: String, val displayName: String) {
    /**
     * This is a function rather than a stored value, so NameCleaner.cleanName runs again on every
     * call. It reads displayName, not name, so for SignOut it receives "Sign Out" rather than
     * "sign-out".
     */
    fun getCleaned() = NameCleaner.cleanName(displayName)
    /**
     * Each entry is a data object, so its toString gives the Kotlin object name, such as "Home",
     * which differs from its name property, "home"; code that needs the key should read name.
     */
    data object Home : TokenIconKey("home", "Home")
    data object Hide : TokenIconKey("hide", "Hide")
    data object Info : TokenIconKey("info", "Info")
    data object Key : TokenIconKey("key", "Key")
    data object Link : TokenIconKey("link", "Link")
    data object Linked : TokenIconKey("linked", "Linked")
    /**
     * List and ViewList both carry the displayName "List", so labels are not unique and only name
     * tells these two apart.
     */
    data object List : TokenIconKey("list", "List")
    data object Loading : TokenIconKey("loading", "Loading")
    data object Lock : TokenIconKey("lock", "Lock")
    data object Remove : TokenIconKey("remove", "Remove")
    data object Reply : TokenIconKey("reply", "Reply")
    data object Restricted : TokenIconKey("restricted", "Restricted")
    data object Save : TokenIconKey("save", "Save")
    data object Scan : TokenIconKey("scan", "Scan")
    data object Search : TokenIconKey("search", "Search")
    data object Security : TokenIconKey("security", "Security")
    data object Settings : TokenIconKey("settings", "Settings")
    data object Shortcut : TokenIconKey("shortcut", "Shortcut")
    data object Show : TokenIconKey("show", "Show")
    data object Signin : TokenIconKey("signin", "Signin")
    data object SignOut : TokenIconKey("sign-out", "Sign Out")
    data object SignUp : TokenIconKey("sign-up", "SignUp")
    data object SwapDiagonal : TokenIconKey("swap-diagonal", "Swap Diagonal")
    data object SwapHorizontal : TokenIconKey("swap-horizontal", "Swap Horizontal")
    data object SwapVertical : TokenIconKey("swap-vertical", "Swap Vertical")
    data object Undo : TokenIconKey("undo", "Undo")
    data object Unlock : TokenIconKey("unlock", "Unlock")
    data object Upload : TokenIconKey("upload", "Upload")
    /**
     * View-prefixed entries keep "view-" in name but drop "View" from the label; ViewDark, for
     * example, has the name "view-dark" and the displayName "Dark".
     */
    data object ViewDark : TokenIconKey("view-dark", "Dark")
    data object ViewDensityLarge : TokenIconKey("view-density-large", "Density Large")
    data object ViewDensityMedium : TokenIconKey("view-density-medium", "Density Medium")
    data object ViewDensitySmall : TokenIconKey("view-density-small", "Density Small")
    data object ViewExpand : TokenIconKey("view-expand", "Expand")
    data object ViewFullScreen : TokenIconKey("view-full-screen", "Full Screen")
    data object ViewFullScreenAlt : TokenIconKey("view-full-screen-alt", "Full Screen Alt")
    data object ViewGrid : TokenIconKey("view-grid", "Grid")
    data object ViewIncognito : TokenIconKey("view-incognito", "Incognito")
    data object ViewLight : TokenIconKey("view-light", "Light")
    data object ViewList : TokenIconKey("view-list", "List")
    data object ViewMode : TokenIconKey("view-mode", "Mode")
    data object ViewReduce : TokenIconKey("view-reduce", "Reduce")
    data object ViewReduceAlt : TokenIconKey("view-reduce-alt", "Reduce Alt")
    data object ViewSidebarLeftClose : TokenIconKey("view-sidebar-left-close", "Sidebar Left Close")
    data object ViewSidebarLeftOpen : TokenIconKey("view-sidebar-left-open", "Sidebar Left Open")
    data object ViewSidebarRightClose : TokenIconKey("view-sidebar-right-close", "Sidebar Right Close")
    data object ViewSidebarRightOpen : TokenIconKey("view-sidebar-right-open", "Sidebar Right Open")
    data object ViewTile : TokenIconKey("view-tile", "Tile")
    /**
     * ViewTile and ViewTiles differ only by a trailing "s" in both key and label, so matching on a
     * prefix of either would confuse them.
     */
    data object ViewTiles : TokenIconKey("view-tiles", "Tiles")
    data object ViewVisibilityOff : TokenIconKey("view-visibility-off", "Visibility Off")
    data object ViewVisibilityOn : TokenIconKey("view-visibility-on", "Visibility On")
    data object ViewWebsite : TokenIconKey("view-website", "Website")
    data object ViewWindow : TokenIconKey("view-window", "Window")
}
