/*
 * Supplies the shared tab ids and a tab factory for main car screens, so subclasses pass the same
 * id to buildTab and compare it in their tab callbacks.
 */
package com.ixlalio.umc.android_auto

import androidx.annotation.DrawableRes
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Tab
import androidx.core.graphics.drawable.IconCompat

abstract class UmcaAutoMainScreen(carContext: CarContext) : Screen(carContext) {

    companion object {
        const val TAB_FAVORITES = "tab_favorites"
        const val TAB_RECENTS = "tab_recents"
        const val TAB_VOICEMAILS = "tab_voicemails"
        const val TAB_CONTACTS = "tab_contacts"
    }

    /**
     * The tabId becomes the tab's content id, and the drawable resource is wrapped in a CarIcon
     * through IconCompat.
     */
    internal fun buildTab(tabId: String, title: String, @DrawableRes iconRes: Int): Tab {
        return Tab.Builder()
            .setTitle(title)
            .setContentId(tabId)
            .setIcon(
                CarIcon.Builder(IconCompat.createWithResource(
                    carContext, iconRes)).build()
            )
            .build()
    }
}
