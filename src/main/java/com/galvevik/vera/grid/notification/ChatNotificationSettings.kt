/*
 * Keeps the chat push flag in DataStoreManager, defaulting to true, and exposes it as a flow and a
 * blocking read. Updates and reconciliation go through a ChatNotificationCoordinator, which gets
 * the stored-flag reader and writer plus send as its callback. send reports the chosen state to
 * the server through NotificationManager, and isChanging lets observers see a change in flight.
 */
package com.galvevik.vera.grid.notification

import com.galvevik.vera.grid.NotificationManager
import com.galvevik.vera.grid.base.PushCallback
import com.galvevik.vera.grid.error.GridError
import com.galvevik.vera.utils.common.preferences.DataStoreManager
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Persists the chat push preference and syncs it with the server subscription through the coordinator. */
object ChatNotificationSettings {
    private const val KEY = "chat_notifications_enabled"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * True while a setEnabled call holds the change slot; compareAndSet makes a second concurrent
     * call fail its check with IllegalStateException.
     */
    private val changing = MutableStateFlow(false)
    val isChanging: StateFlow<Boolean> = changing.asStateFlow()

    val enabled: Flow<Boolean> by lazy { DataStoreManager.getBooleanFlow(KEY, true) }
    private val coordinator = ChatNotificationCoordinator(::isEnabled, write = {
        DataStoreManager.putBooleanSync(KEY, it)
    })

    @JvmStatic fun isEnabled(): Boolean = DataStoreManager.getBooleanSync(KEY, true)
    suspend fun resetForLogin() { withContext(Dispatchers.IO) { coordinator.resetForLogin() } }

    suspend fun setEnabled(manager: NotificationManager, enabled: Boolean) {
        // The session is read before the work is started, so the coordinator gets the session
        // current when setEnabled was called.
        val session = coordinator.session
        // Running in this object's own scope means cancelling the caller only abandons the await,
        // while the update and the reset of changing still finish.
        scope.async {
            check(changing.compareAndSet(false, true)) { "A notification change is already pending" }
            try { coordinator.update(enabled, session) { send(manager, it) } } finally { changing.value = false }
        }.await()
    }

    @JvmStatic fun reconcile(manager: NotificationManager) {
        // Any exception from the coordinator or send is caught here, so callers never learn that a
        // reconcile failed.
        scope.launch { try { coordinator.reconcile { send(manager, it) } } catch (_: Exception) {} }
    }

    private suspend fun send(manager: NotificationManager, enabled: Boolean) {
        // Disabling sends a null token; enabling waits for the FCM token and fails if the task
        // failed or returned an empty one.
        val token = if (!enabled) null else suspendCancellableCoroutine<String> { cont ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!cont.isActive) return@addOnCompleteListener
                val result = if (task.isSuccessful) task.result else null
                if (!result.isNullOrEmpty()) cont.resume(result)
                else cont.resumeWithException(task.exception ?: IllegalStateException("Missing FCM token"))
            }
        }
        suspendCancellableCoroutine<Unit> { cont ->
            if (!cont.isActive) return@suspendCancellableCoroutine
            // The isActive checks stop a callback that arrives after cancellation from resuming
            // the finished continuation.
            manager.sendChatSubscription(enabled, token, object : PushCallback {
                override fun onSuccess() = if (cont.isActive) cont.resume(Unit) else Unit
                override fun onError(error: GridError) =
                    if (cont.isActive) cont.resumeWithException(IllegalStateException(error.errorMessage)) else Unit
            })
        }
    }
}
