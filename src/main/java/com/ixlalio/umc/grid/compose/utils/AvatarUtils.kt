package com.ixlalio.umc.grid.compose.utils

import com.galvevik.vera.grid.avatar.AvatarProvider

/**
 * Normalizes an avatar reference into a loadable URL.
 *
 * - Direct content/http(s) URIs are returned as-is.
 * - Otherwise the value is treated as an avatar name/id and its download link
 *   is resolved through the avatar provider.
 * - If nothing can be resolved, returns an empty string.
 */
fun resolveAvatarUrl(avatarValue: String?): String {
    val value = avatarValue?.trim().orEmpty()
    if (value.isEmpty()) return ""

    val isDirectUrl = value.startsWith("content://") ||
        value.startsWith("http://") ||
        value.startsWith("https://")
    if (isDirectUrl) return value

    // A missing provider or a blank link both give "", so callers only test for emptiness.
    val avatarApi = AvatarProvider.INSTANCE.getAvatar() ?: return ""
    val resolved = avatarApi.getAvatarDownloadLink(value)
    return resolved?.takeIf { it.isNotBlank() } ?: ""
}
