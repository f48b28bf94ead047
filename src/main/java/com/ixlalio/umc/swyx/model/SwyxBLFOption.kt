/*
 * Lists busy-lamp states, each with a display string resource, an internal string resource and an
 * optional icon; only Busy has an icon and uses different display and internal strings.
 */
package com.ixlalio.umc.swyx.model

import android.content.Context

import com.galvevik.vera.R

enum class SwyxBLFOption(
    val displayNameResource: Int,
    val internalNameResource: Int,
    val icon: Int?
)
{
    Unavailable(
        R.string.blf_state_unavailable,
        R.string.blf_state_unavailable,
        null
    ),
    Forwarded(
        R.string.blf_state_forwarded,
        R.string.blf_state_forwarded,
        null
    ),
    Idle(
        R.string.empty,
        R.string.empty,
        null
    ),
    Busy(
        R.string.blf_state_busy,
        R.string.status_message_call,
        R.drawable.ic_blf_call
    );

    /**
     * Resolves the resource through the given Context, so the text follows its configuration.
     */
    fun displayName(context: Context) = context.getString(displayNameResource)

    fun internalName(context: Context) = context.getString(internalNameResource)
}
