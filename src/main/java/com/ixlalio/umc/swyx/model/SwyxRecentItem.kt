/*
 * Base for recent-list entries: a type tag, a start time and an id.
 */
package com.ixlalio.umc.swyx.model

abstract class SwyxRecentItem (
    val type: Int,
    val startTime: Long
) {
    abstract val id: String
}
