/*
 * Caps how many suspend blocks run at once, using a semaphore sized by limit, which must be
 * positive.
 */
package com.galvevik.vera.grid.portal

import kotlinx.coroutines.sync.Semaphore

class TranscriptRequestLimiter(limit: Int) {
    init {
        require(limit > 0) { "limit must be greater than zero" }
    }

    private val semaphore = Semaphore(limit)

    suspend fun <T> run(block: suspend () -> T): T {
        semaphore.acquire()
        return try {
            block()
        } finally {
            semaphore.release()
        }
    }
}
