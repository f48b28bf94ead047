/*
 * Publishes the given recents to recentsList, then calls filterRecents afterwards.
 */
package com.ixlalio.umc.swyx.viewmodel

import com.ixlalio.umc.swyx.model.SwyxRecentItem

internal fun SwyxRecentsViewModel.publishRecents(listRecent: ArrayList<SwyxRecentItem>) {
    recentsList.value = listRecent
    filterRecents()
}
