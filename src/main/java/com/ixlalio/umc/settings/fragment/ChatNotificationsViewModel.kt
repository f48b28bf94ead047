/*
 * Lets the UI switch chat notifications on or off: select checks the shared
 * ChatNotificationSettings change flag and the grid connection, then applies the change in
 * viewModelScope.
 */
package com.ixlalio.umc.settings.fragment

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevik.vera.R
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.notification.ChatNotificationSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class ChatNotificationsViewModel(application: Application) : AndroidViewModel(application) {

    val grid: Grid = GridProvider.INSTANCE.obtain(application)

    fun select(enabled: Boolean) {
        // Drops the request silently while a change is in flight or the grid is offline; nothing
        // is queued.
        if (ChatNotificationSettings.isChanging.value || !grid.connectionManager.isConnected()) return
        viewModelScope.launch {
            try {
                ChatNotificationSettings.setEnabled(grid.notificationManager, enabled)
            } catch (e: CancellationException) {
                // Rethrown so cancelling the ViewModel's scope stops the coroutine rather than
                // showing the failure toast.
                throw e
            } catch (e: Exception) {
                Toast.makeText(getApplication(), R.string.settings_notification_update_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
