/*
 * Refreshes the missed-call badge count and, while recents is selected, also clears missed-call
 * notifications and the call log counter.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.ixlalio.umc.umca.viewmodel.BottomNavigationViewModel
import com.ixlalio.umca.App

class RecentBadgeTask(private val activity: ColigoMainActivity) {

    fun run() {
        activity.bottomNavigationViewModel.updateMissedCallNotificationsCount(activity)
        // A null current section fails this equality check, so the clearing is skipped.
        if (activity.bottomNavigationViewModel.currentSection.value == BottomNavigationViewModel.Section.RECENTS) {
            App.obtainNotificationHelper(App.appContext).cancelAllMissedCallNotifications()
            activity.grid.callLogManager.resetCounter()
        }
    }
}
