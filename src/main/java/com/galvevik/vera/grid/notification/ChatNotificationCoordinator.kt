package com.galvevik.vera.grid.notification

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes chat notification preference changes.
 *
 * The shared mutex owns both the remote preference mutation and the local persistence write.
 * When the remote call or the persistence write fails, the previous value is sent back to the
 * remote side before the failure is rethrown.
 */
class ChatNotificationCoordinator(
    private val read: () -> Boolean,
    private val write: (Boolean) -> Unit,
    private val timeoutMillis: Long = 10_000L,
) {
    private val mutex = Mutex()
    private val sessionVersion = AtomicLong()
    val session: Long get() = sessionVersion.get()

    suspend fun update(enabled: Boolean, expectedSession: Long = session, send: suspend (Boolean) -> Unit) = mutex.withLock {
        // This is checked under the lock, so a change that was waiting while a login reset ran is
        // rejected.
        check(expectedSession == session) { "The notification change belongs to an ended session" }
        val previous = read()
        // An unchanged value makes no remote call.
        if (previous == enabled) return@withLock
        try {
            withTimeout(timeoutMillis) { send(enabled) }
            write(enabled)
        } catch (e: Exception) {
            // Rollback runs non-cancellable so the previous value is still sent when the failure
            // is a timeout or the caller's cancellation.
            withContext(NonCancellable) {
                try {
                    withTimeout(timeoutMillis) { send(previous) }
                } catch (rollback: Exception) {
                    // The original failure is rethrown, with any rollback failure attached to it.
                    e.addSuppressed(rollback)
                }
            }
            throw e
        }
    }

    suspend fun reconcile(send: suspend (Boolean) -> Unit) = mutex.withLock {
        withTimeout(timeoutMillis) { send(read()) }
    }

    suspend fun resetForLogin() {
        mutex.withLock {
            write(true)
            sessionVersion.incrementAndGet()
        }
    }
}
