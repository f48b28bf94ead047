/*
 * Draws one row of a lazy list of numbers: it reads the string at the given index from items and
 * shows it with ContactNumberItem, always with false as the first flag and with onDismissRequest.
 * Rows whose scope and index did not change can be skipped.
 */
package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ContactActionItemSwyxContent(val items: List<String>, val onDismissRequest: Function0<Unit>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark which parameters changed so the row can be skipped when nothing did
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            // Index is compared only when changed leaves its two bits clear; dirty gets 32 if it
            // changed, else 16.
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // An index at or past items.size throws, so the lazy list's item count must equal
            // items.size.
            val value = items[index]
            composer.startReplaceGroup(-807402805)
            sourceInformation(composer, "CN(number)*588@21186L204:ContactActionsPopupList.kt#r1a6o0")
            // Unlike the other two row builders, this one does not take the flag from a field.
            ContactNumberItem(false, value, onDismissRequest, composer, 6)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
