/*
 * Enumerates permission flags, each tied to a fixed integer code from 1 to 17.
 */
package com.ixlalio.umc.swyx.model

enum class SwyxPermission(val code: Int) {
    Use3pccAllowed(1),
    AppSharingAllowed(2),
    EditSkinModeAllowed(3),
    SkinChangeAllowed(4),
    UserDefinedEncryptionAllowed(5),
    UserVideoAllowed(6),
    UseIMClientAllowed(7),
    UploadOwnUserPictureAllowed(8),
    ChangeOwnUserPictureAllowed(9),
    ChangeLineNumbersAllowed(10),
    EnableForwardings(11),
    EnableCallRoutingManager(12),
    RecordingEnabled(13),
    EnableLocalSettings(14),
    EnableUserProfile(15),
    EnableGraphicalScriptEditor(16),
    EnableMobileExtensionUse(17);

    companion object {
        /**
         * Linear search over entries; returns null for any code with no matching entry, such as 0
         * or 18.
         */
        fun fromCode(code: Int) = entries.firstOrNull { it.code == code }
    }
}
