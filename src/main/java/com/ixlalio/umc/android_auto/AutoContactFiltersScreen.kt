package com.ixlalio.umc.android_auto

import androidx.annotation.StringRes
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.model.Toggle
import com.galvevik.vera.R
import com.ixlalio.umc.helper.FlavorHelper

/**
 * Toggles for the keys the contacts screens read from AutoContactFiltersPrefs. Each row shows the
 * same default as its readers; the contacts screen reloads when it becomes visible again.
 */
class AutoContactFiltersScreen(carContext: CarContext) : Screen(carContext) {

    private val prefs = AutoContactFiltersPrefs(carContext)

    override fun onGetTemplate(): Template {
        // The swyx contacts screens read colleagues, shared and local sources; the grid ones also
        // read groups, queues and personal phonebooks.
        val sources = if (FlavorHelper.isSwyxFlavor()) {
            listOf(
                "auto_source_colleagues" to R.string.source_colleagues,
                "auto_source_shared" to R.string.source_shared,
                "auto_source_local" to R.string.source_local
            )
        } else {
            listOf(
                "auto_source_colleagues" to R.string.source_colleagues,
                "auto_source_groups" to R.string.source_groups,
                "auto_source_queues" to R.string.source_queues,
                "auto_source_shared" to R.string.source_shared,
                "auto_source_personal" to R.string.source_personal,
                "auto_source_local" to R.string.source_local
            )
        }
        val list = ItemList.Builder()
            .addItem(toggleRow("auto_filter_favourites", R.string.favourites, false))
            .addItem(toggleRow("auto_filter_online", R.string.android_auto_filter_online, false))
        // Colleagues are the only source shown by default.
        sources.forEach { (key, title) -> list.addItem(toggleRow(key, title, key == "auto_source_colleagues")) }

        return ListTemplate.Builder()
            .setSingleList(list.build())
            .setHeader(
                Header.Builder()
                    .setTitle(carContext.getString(R.string.android_auto_filters))
                    .setStartHeaderAction(Action.BACK)
                    .build()
            )
            .build()
    }

    private fun toggleRow(key: String, @StringRes title: Int, defaultValue: Boolean): Row {
        return Row.Builder()
            .setTitle(carContext.getString(title))
            .setToggle(
                Toggle.Builder { checked ->
                    prefs.putBoolean(key, checked)
                    invalidate()
                }
                    .setChecked(prefs.getBoolean(key, defaultValue))
                    .build()
            )
            .build()
    }
}
