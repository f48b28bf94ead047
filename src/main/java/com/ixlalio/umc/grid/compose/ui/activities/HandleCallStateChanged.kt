/*
 * Reads the stored presence code, falling back to "online", before switching threads, then on the
 * main dispatcher stores the new call map in the profile view model. It derives the call activity
 * from the first entry's first meta state, clears presence activity and sub-status, reapplies the
 * stored code and refreshes the shown status.
 */
package com.ixlalio.umc.grid.compose.ui.activities

import com.galvevik.vera.grid.model.alerter.AlerterCall
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.ixlalio.umc.grid.compose.viewmodel.applyPresenceFromPresenceCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleCallStateChanged(activity: ColigoMainActivity, newList: HashMap<String, AlerterCall>) {
    val localPresenceCode = DataStoreManager.getString(
        "my_presence_code_key",
        "online"
    )

    withContext(Dispatchers.Main) {
        // An empty map, or a null metas, state or name, gives an empty call activity; a HashMap
        // has no set order, so with several calls any one may count as first.
        val state = newList.entries.firstOrNull()?.value?.metas?.get(0)?.state?.name.orEmpty()

        activity.profileViewModel.returnToManualPresence.value = false
        activity.profileViewModel.setCallList(newList)

        activity.profileViewModel.myPresenceCode.value = localPresenceCode
        activity.profileViewModel.myCallActivity.value = state
        activity.profileViewModel.myPresenceActivity.value = ""
        activity.profileViewModel.myPresenceSubStatus.value = ""

        activity.profileViewModel.applyPresenceFromPresenceCode(localPresenceCode, activity)
        activity.profileViewModel.refreshDisplayedStatus(activity)
    }
}
