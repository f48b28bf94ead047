/*
 * Draws one row of a lazy list of numbers: it reads the string at the given index from items and
 * shows it with ContactNumberItem, passing on isSmartMobile and onDismissRequest. The changed bits
 * decide whether the row is drawn again or skipped.
 */
package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ContactActionItemContent(val items: List<String>, val isSmartMobile: Boolean, val onDismissRequest: Function0<Unit>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark which parameters changed so the row can be skipped when nothing did
        var dirty = changed
        // The composer is asked only when changed leaves both scope bits clear; dirty then gets 4
        // if scope changed, else 2, on top of changed.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // With changed 0 and nothing changed, dirty is 2 or 16 = 18, and 18 and 0x93 gives 18, not
        // 146, so the row still runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val value = items[index]
            composer.startReplaceGroup(-1855831680)
            sourceInformation(composer, "CN(number)*461@16947L212:ContactActionsPopupList.kt#r1a6o0")
            ContactNumberItem(isSmartMobile, value, onDismissRequest, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
