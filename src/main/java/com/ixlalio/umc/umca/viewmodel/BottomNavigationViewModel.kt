/*
 * Keeps the selected bottom-navigation section and two badge counts as StateFlows for the UI to
 * observe. Callers set the chat badge directly. The missed-call badge is filled only by counting
 * matching active notifications. navigateToSectionSection maps a section to a destination ID,
 * records it as current, and then moves the NavController. Because updateCurrentSection changes
 * only the state, a caller using it must move the NavController itself.
 */
package com.ixlalio.umc.umca.viewmodel

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import androidx.navigation.navOptions
import com.galvevik.vera.R
import com.ixlalio.umc.helper.FlavorHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BottomNavigationViewModel(application: Application) : AndroidViewModel(application) {
    enum class Section { CONTACTS, RECENTS, PROFILE, CHATS, DIALPAD }

    /**
     * Observers see PROFILE until a section is set. Both badges start at 0.
     */
    private val _currentSection = MutableStateFlow(Section.PROFILE)
    val currentSection: StateFlow<Section> = _currentSection.asStateFlow()

    private val _recentBadge = MutableStateFlow(0)
    val recentBadge: StateFlow<Int> = _recentBadge.asStateFlow()

    private val _chatBadge = MutableStateFlow(0)
    val chatBadge: StateFlow<Int> = _chatBadge.asStateFlow()

    fun setChatBadge(number: Int) {
        _chatBadge.value = number
    }

    private fun setRecentBadge(number: Int) {
        _recentBadge.value = number
    }

    fun updateCurrentSection(section: Section) {
        _currentSection.value = section
    }

    fun navigateToSectionSection(
        section: Section,
        navHostController: NavController,
        args: Bundle?
    ) {
        val fragment = when (section) {
            Section.CONTACTS -> R.id.fragment_contacts
            Section.RECENTS -> R.id.fragment_recent
            Section.PROFILE -> R.id.fragment_profile
            // The CHATS destination depends on the app flavor, so the same section can open either
            // of two fragments.
            Section.CHATS -> if (FlavorHelper.isSmartMobileApp()) R.id.coligoShomiChatFragment else R.id.fragment_chat
            Section.DIALPAD -> R.id.fragment_dialpad
        }
        // The section is recorded before the NavController call, so observers see it even if that
        // call throws.
        _currentSection.value = section
        // Reselecting the graph's start destination pops back to its existing entry instead of
        // adding a new one. In this branch args is not used.
        if (fragment == navHostController.graph.startDestinationId) {
            navHostController.popBackStack(navHostController.graph.startDestinationId, false)
        } else {
            navHostController.navigate(fragment, args, navOptions {
                // Pop up to the start destination of the graph,
                // saving the state of the popped destinations
                popUpTo(navHostController.graph.startDestinationId) {
                    saveState = true
                }
                // Avoid multiple copies of the same destination when
                // reselecting the same item
                launchSingleTop = true
                // Restore state when reselecting a previously selected item
                restoreState = true
            })
        }
    }

    fun updateMissedCallNotificationsCount(
        ctx: Context,
    ) {
        // The count is read once per call. The badge does not follow later changes to the
        // notifications until this method is called again.
        viewModelScope.launch {
            val notificationsCount = getMissesCallNotificationsCount(ctx)
            setRecentBadge(notificationsCount)
        }
    }


    private fun getMissesCallNotificationsCount(ctx: Context): Int {
        val notificationManager =
            ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // activeNotifications returns only the notifications this app has posted and that are
        // still showing.
        val notifications = notificationManager.activeNotifications.toList()
        return notifications.filter {
            // For example, missed_call notifications with ids 2, 5 and 7 give a count of 2,
            // because id 2 is skipped.
            it.notification.channelId == "missed_call" && it.id != 2
        }
            .size
    }
}
