/*
 * Shows the Android Auto tab template with favorites, contacts, recents and voicemails tabs. Each
 * tab's child screen is created only when first needed, then cached and added as an observer of
 * this screen's lifecycle. onGetTemplate builds the tab strip, chooses the active tab's child, and
 * embeds that child's freshly built template as the tab content. Each child's callback calls
 * invalidate on this screen, so updates inside a child redraw the whole template. Connected or
 * Login events reload any contact screens that already exist and then redraw.
 */
package com.ixlalio.umc.android_auto.swyx

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.TabContents
import androidx.car.app.model.TabTemplate
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.coroutineScope

import com.galvevik.vera.R
import com.ixlalio.umc.android_auto.UmcaAutoMainScreen
import com.ixlalio.umc.android_auto.utils.AutoEventManager
import com.ixlalio.umc.android_auto.utils.AutoMessageEvent

import kotlinx.coroutines.launch

class SwyxAutoMainScreen(carContext: CarContext) : UmcaAutoMainScreen(carContext), DefaultLifecycleObserver {
    companion object {
        /**
         * Kept in the companion, so it is shared by all instances and a newly created main screen
         * opens on the tab last chosen.
         */
        var lastSelectedTab = "tab_favorites"
    }

    /**
     * Null until their tab is first shown, so the event handler's safe calls skip screens that
     * have not been built yet.
     */
    internal var contactsScreen: SwyxAutoContactsScreen? = null
    internal var favoritesScreen: SwyxAutoContactsScreen? = null
    private var recentsScreen: SwyxAutoRecentsScreen? = null
    private var voicemailsScreen: SwyxAutoVoicemailsScreen? = null

    private var currentTab: String = lastSelectedTab

    init {
        lifecycle.addObserver(this)
        // The collection runs in the lifecycle's coroutine scope, so it stops when this screen's
        // lifecycle is destroyed.
        lifecycle.coroutineScope.launch {
            AutoEventManager.events.collect { event ->
                if (event is AutoMessageEvent.Connected || event is AutoMessageEvent.Login) {
                    favoritesScreen?.loadContacts()
                    contactsScreen?.loadContacts()
                    // Asks the host to call onGetTemplate again, so the reloaded data is shown.
                    invalidate()
                }
            }
        }

    }

    override fun onGetTemplate(): Template {        
        val tabCallback = object : TabTemplate.TabCallback {
            override fun onTabSelected(tabId: String) {                    
                // Reselecting the active tab does nothing, which avoids an extra invalidate.
                if (currentTab != tabId) {
                    currentTab = tabId
                    lastSelectedTab = tabId
                    // Recents reload each time their tab is chosen, but only once the screen
                    // exists; the first time, recentsScreen is still null and it is built in
                    // onGetTemplate.
                    if (tabId == "tab_recents") {
                        recentsScreen?.loadRecents()
                    }
                    invalidate()
                }
            }
        }

        val tabTemplateBuilder = TabTemplate.Builder(tabCallback)
            .addTab(
                buildTab(
                    "tab_favorites",
                    carContext.getString(R.string.favourites),
                    R.drawable.ic_star
                )
            )
            .addTab(
                buildTab(
                    "tab_contacts",
                    carContext.getString(R.string.contacts),
                    R.drawable.bnb_icon_user
                )
            )
            .addTab(
                buildTab(
                    "tab_recents",
                    carContext.getString(R.string.recents),
                    R.drawable.bnb_icon_recent
                )
            )
            .addTab(
                buildTab(
                    "tab_voicemails",
                    carContext.getString(R.string.notification_channel_voicemails),
                    R.drawable.icon_filter_voicemail
                )
            )
            .setActiveTabContentId(currentTab)
            .setHeaderAction(Action.APP_ICON)

        // An unknown tab id falls back to the favorites screen.
        val currentScreen: Screen = when (currentTab) {
            "tab_favorites" -> getFavoritesScreen()
            "tab_contacts" -> getContactsScreen()
            "tab_recents" -> getRecentsScreen()
            "tab_voicemails" -> getVoicemailsScreen()
            else -> getFavoritesScreen()
        }

        // Only the active tab's content is built, from the child screen's own onGetTemplate.
        return tabTemplateBuilder.setTabContents(
            TabContents.Builder(currentScreen.onGetTemplate()).build()
        ).build()
    }

    /**
     * Favorites and contacts share the screen class; isFavoritesOnly = true is the only
     * difference. The cached instance is reused on later calls.
     */
    private fun getFavoritesScreen(): SwyxAutoContactsScreen {
        return favoritesScreen ?: SwyxAutoContactsScreen(carContext, isFavoritesOnly = true) {
            invalidate()
        }.also {
            favoritesScreen = it
            lifecycle.addObserver(it)
        }
    }

    private fun getRecentsScreen(): SwyxAutoRecentsScreen {
        return recentsScreen ?: SwyxAutoRecentsScreen(carContext) {
            invalidate()
        }.also {
            recentsScreen = it
            lifecycle.addObserver(it)
        }
    }

    private fun getVoicemailsScreen(): SwyxAutoVoicemailsScreen {
        return voicemailsScreen ?: SwyxAutoVoicemailsScreen(carContext) {
            invalidate()
        }.also {
            voicemailsScreen = it
            lifecycle.addObserver(it)
        }
    }

    /**
     * Built without isFavoritesOnly, so that parameter takes its default from
     * SwyxAutoContactsScreen.
     */
    private fun getContactsScreen(): SwyxAutoContactsScreen {
        return contactsScreen ?: SwyxAutoContactsScreen(carContext) {
            invalidate()
        }.also {
            contactsScreen = it
            lifecycle.addObserver(it)
        }
    }
}
