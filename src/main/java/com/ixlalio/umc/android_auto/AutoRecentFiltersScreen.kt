/*
 * Builds a car list of four toggle rows, one per recents filter key, each read and written through
 * AutoRecentFiltersPrefs. A toggle stores its new state and calls invalidate, so the host asks for
 * onGetTemplate again and every row reads its state from the prefs anew. The header's back action
 * returns to the screen below.
 */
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

/**
 * Toggles for the recents filters read by AutoRecentsScreen. All start off, which shows every
 * recent; each one turned on adds its kind to what is shown.
 */
class AutoRecentFiltersScreen(carContext: CarContext) : Screen(carContext) {

    private val prefs = AutoRecentFiltersPrefs(carContext)

    override fun onGetTemplate(): Template {
        // The missed-calls and voicemails rows reuse the notification channel title strings.
        val list = ItemList.Builder()
            .addItem(toggleRow("auto_filter_missed", R.string.notification_channel_calls))
            .addItem(toggleRow("auto_filter_voicemails", R.string.notification_channel_voicemails))
            .addItem(toggleRow("auto_filter_incoming", R.string.incoming))
            .addItem(toggleRow("auto_filter_outgoing", R.string.outgoing))
            .build()

        return ListTemplate.Builder()
            .setSingleList(list)
            .setHeader(
                Header.Builder()
                    .setTitle(carContext.getString(R.string.android_auto_filters))
                    .setStartHeaderAction(Action.BACK)
                    .build()
            )
            .build()
    }

    /**
     * The false default here must match what the readers pass for the same key, because a key that
     * was never written reads as the caller's default.
     */
    private fun toggleRow(key: String, @StringRes title: Int): Row {
        return Row.Builder()
            .setTitle(carContext.getString(title))
            .setToggle(
                Toggle.Builder { checked ->
                    prefs.putBoolean(key, checked)
                    invalidate()
                }
                    .setChecked(prefs.getBoolean(key, false))
                    .build()
            )
            .build()
    }
}
