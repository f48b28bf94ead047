package com.galvevik.vera.grid.security.check

import android.content.Context
import java.util.concurrent.Executor

/**
 * Work is posted to the supplied executor; which thread runs it depends on that executor.
 */
internal class SecurityCheck(
    val ctx: Context,
    val executor: Executor
) {


    fun checkSecurity(callback: SecurityCheckCallback) {

        // The check currently does nothing and never reports back
        executor.execute {
        }

    }


}
