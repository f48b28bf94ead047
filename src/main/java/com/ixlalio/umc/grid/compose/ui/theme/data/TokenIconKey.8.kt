/*
 * Defines a fixed set of icon keys as singleton subclasses of one sealed base, so each key is one
 * shared instance carrying two strings. The targetName is a lowercase, hyphen-separated
 * identifier, while displayName is a title-cased label. Both are read-only vals set once at
 * construction, so the objects hold no mutable state.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

// Icon keys for file and generic icons. Each nested singleton object pairs an
// icon's target name with its display name and has its own equality, hash code
// and string form.
public sealed class TokenIconKey(
    public val targetName: String,
    public val displayName: String,
) {
    /**
     * Display names drop the "file-" prefix of the target name and title-case each
     * hyphen-separated word, so "file-photo-add" becomes "Photo Add".
     */
    public data object FilePhotoAdd : TokenIconKey(
        targetName = "file-photo-add",
        displayName = "Photo Add",
    )

    public data object FilePicture : TokenIconKey(
        targetName = "file-picture",
        displayName = "Picture",
    )

    public data object FilePictureAdd : TokenIconKey(
        targetName = "file-picture-add",
        displayName = "Picture Add",
    )

    public data object FilePictures : TokenIconKey(
        targetName = "file-pictures",
        displayName = "Pictures",
    )

    /**
     * Abbreviations keep only their first letter upper-case, as "file-txt-doc" gives "Txt Doc" and
     * "file-xls" gives "Xls".
     */
    public data object FileTxtDoc : TokenIconKey(
        targetName = "file-txt-doc",
        displayName = "Txt Doc",
    )

    public data object FileXls : TokenIconKey(
        targetName = "file-xls",
        displayName = "Xls",
    )

    public data object FileZip : TokenIconKey(
        targetName = "file-zip",
        displayName = "Zip",
    )

    /**
     * Flag and Forward have target names with no group prefix, so their display names match them
     * apart from the capital letter.
     */
    public data object Flag : TokenIconKey(
        targetName = "flag",
        displayName = "Flag",
    )

    public data object FlagFilled : TokenIconKey(
        targetName = "flag-filled",
        displayName = "Flag Filled",
    )

    public data object Forward : TokenIconKey(
        targetName = "forward",
        displayName = "Forward",
    )

    /**
     * The "generic-" prefix is dropped from display names the same way, so
     * "generic-actions-buttons" becomes "Actions Buttons".
     */
    public data object GenericActionsButtons : TokenIconKey(
        targetName = "generic-actions-buttons",
        displayName = "Actions Buttons",
    )

    public data object GenericActivity : TokenIconKey(
        targetName = "generic-activity",
        displayName = "Activity",
    )

    public data object GenericAlert : TokenIconKey(
        targetName = "generic-alert",
        displayName = "Alert",
    )

    public data object GenericAnimal : TokenIconKey(
        targetName = "generic-animal",
        displayName = "Animal",
    )

    public data object GenericArchive : TokenIconKey(
        targetName = "generic-archive",
        displayName = "Archive",
    )

    public data object GenericAttachment : TokenIconKey(
        targetName = "generic-attachment",
        displayName = "Attachment",
    )

    public data object GenericBasket : TokenIconKey(
        targetName = "generic-basket",
        displayName = "Basket",
    )

    public data object GenericBranch : TokenIconKey(
        targetName = "generic-branch",
        displayName = "Branch",
    )

    /**
     * Alternate variants add an "-alt" segment to the target name and " Alt" to the display name
     * of the base key, as with GenericBranch and GenericBranchAlt.
     */
    public data object GenericBranchAlt : TokenIconKey(
        targetName = "generic-branch-alt",
        displayName = "Branch Alt",
    )

    public data object GenericBriefcase : TokenIconKey(
        targetName = "generic-briefcase",
        displayName = "Briefcase",
    )

    public data object GenericCalendar : TokenIconKey(
        targetName = "generic-calendar",
        displayName = "Calendar",
    )

    public data object GenericCamera : TokenIconKey(
        targetName = "generic-camera",
        displayName = "Camera",
    )

    public data object GenericCameraChange : TokenIconKey(
        targetName = "generic-camera-change",
        displayName = "Camera Change",
    )

    public data object GenericCart : TokenIconKey(
        targetName = "generic-cart",
        displayName = "Cart",
    )

    public data object GenericCatalog : TokenIconKey(
        targetName = "generic-catalog",
        displayName = "Catalog",
    )

    public data object GenericCategory : TokenIconKey(
        targetName = "generic-category",
        displayName = "Category",
    )

    public data object GenericChart : TokenIconKey(
        targetName = "generic-chart",
        displayName = "Chart",
    )

    public data object GenericChartAlt : TokenIconKey(
        targetName = "generic-chart-alt",
        displayName = "Chart Alt",
    )

    public data object GenericChecklist : TokenIconKey(
        targetName = "generic-checklist",
        displayName = "Checklist",
    )

    public data object GenericColorTheme : TokenIconKey(
        targetName = "generic-color-theme",
        displayName = "Color Theme",
    )

    /**
     * Because these are data objects, toString gives the object's simple name, so printing
     * GenericCostBill yields "GenericCostBill", not "generic-cost-bill" or "Cost Bill"; code
     * wanting either string must read the property.
     */
    public data object GenericCostBill : TokenIconKey(
        targetName = "generic-cost-bill",
        displayName = "Cost Bill",
    )

}
