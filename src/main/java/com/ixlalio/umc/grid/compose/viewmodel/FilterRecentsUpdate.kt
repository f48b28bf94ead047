/*
 * Publishes a filtered recents list: records whether the filter found nothing, copies the sources
 * text, sorts and inserts date separators, then stores the result and toggles refresh.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import android.app.Application
import kotlin.jvm.internal.Ref

/** Sort/group + apply the filter result, toggle refresh. */
class FilterRecentsUpdate(
    private val model: RecentViewModel,
    private val filtered: Ref.ObjectRef<ArrayList<RecentItemUiColigo>>
) {

    fun run() {
        // Emptiness is checked before separators are added.
        model.searchResultEmpty.value = filtered.element.isEmpty()
        model.sourcesTextDescription.value = model.sourcesText
        filtered.element = addDateSeparator(
            model.sortRecentList(filtered.element),
            model.getApplication<Application>()
        )
        model.filteredList.value = filtered.element
        model.toggleRefresh()
    }
}
