/*
 * Shows a tabbed car screen for favourites, contacts, recents and voicemails, where only the
 * selected tab's content is built. Each call to onGetTemplate rebuilds all four tabs and asks one
 * lazily created child screen for its template, which becomes the tab contents. Child screens are
 * cached in nullable fields, registered on this screen's lifecycle and given a callback that
 * invalidates this screen. Their updates and tab switches therefore both lead back into
 * onGetTemplate.
 */
package com.ixlalio.umc.android_auto

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.TabContents
import androidx.car.app.model.TabTemplate
import androidx.car.app.model.Template
import com.galvevik.vera.R

class GridAutoMainScreen(carContext: CarContext) : UmcaAutoMainScreen(carContext) {

    /**
     * Holds one of the TAB_ ids and keeps its value across redraws, so the same tab stays active;
     * favourites is shown first.
     */
    private var currentTab = TAB_FAVORITES

    private var favoritesScreen: AutoContactsScreen? = null
    private var recentsScreen: AutoRecentsScreen? = null
    private var voicemailsScreen: AutoVoicemailsScreen? = null
    private var contactsScreen: AutoContactsScreen? = null

    override fun onGetTemplate(): Template {
        val tabCallback = object : TabTemplate.TabCallback {
            override fun onTabSelected(tabId: String) {
                // Selecting the tab that is already current is ignored, so it does not trigger a
                // redraw.
                if (currentTab != tabId) {
                    currentTab = tabId
                    invalidate()
                }
            }
        }

        val favorites = carContext.getString(R.string.favourites)
        val contacts = carContext.getString(R.string.contacts)
        val recents = carContext.getString(R.string.recents)
        val voicemails = carContext.getString(R.string.notification_channel_voicemails)

        // Each tab's content id is its TAB_ id, which lets setActiveTabContentId(currentTab) match
        // one of them.
        val tabBuilder = TabTemplate.Builder(tabCallback)
            .addTab(buildTab(TAB_FAVORITES, favorites, R.drawable.ic_star))
            .addTab(buildTab(TAB_CONTACTS, contacts, R.drawable.bnb_icon_user))
            .addTab(buildTab(TAB_RECENTS, recents, R.drawable.bnb_icon_recent))
            .addTab(buildTab(TAB_VOICEMAILS, voicemails, R.drawable.icon_filter_voicemail))
            .setActiveTabContentId(currentTab)
            .setHeaderAction(Action.APP_ICON)

        // An unknown id falls back to favourites, and the chosen child's own onGetTemplate
        // produces the template placed under the tabs.
        val activeContentTemplate = when (currentTab) {
            TAB_FAVORITES -> getFavoritesScreen().onGetTemplate()
            TAB_RECENTS -> getRecentsScreen().onGetTemplate()
            TAB_VOICEMAILS -> getVoicemailsScreen().onGetTemplate()
            TAB_CONTACTS -> getContactsScreen().onGetTemplate()
            else -> getFavoritesScreen().onGetTemplate()
        }

        val tabContents = TabContents.Builder(activeContentTemplate).build()

        return tabBuilder
            .setTabContents(tabContents)
            .build()
    }

    private fun getFavoritesScreen(): AutoContactsScreen {
        // The favourites screen is created on first use and reused after that; isFavoritesOnly is
        // what separates it from the contacts tab, which uses the same class.
        return favoritesScreen ?: AutoContactsScreen(carContext, isFavoritesOnly = true,
            onInvalidate = { invalidate() }).also {
            favoritesScreen = it
            lifecycle.addObserver(it)
        }
    }

    private fun getRecentsScreen(): AutoRecentsScreen {
        return recentsScreen ?: AutoRecentsScreen(carContext, { invalidate() }).also {
            recentsScreen = it
            lifecycle.addObserver(it)
        }
    }

    private fun getVoicemailsScreen(): AutoVoicemailsScreen {
        return voicemailsScreen ?: AutoVoicemailsScreen(carContext, { invalidate() }).also {
            voicemailsScreen = it
            lifecycle.addObserver(it)
        }
    }

    private fun getContactsScreen(): AutoContactsScreen {
        return contactsScreen ?: AutoContactsScreen(carContext,
            onInvalidate = { invalidate() }).also {
            contactsScreen = it
            lifecycle.addObserver(it)
        }
    }
}
