/*
 * Semantics block that attaches the given Measurer2 as the node's designInfoProvider, so semantics
 * consumers can reach it; it sets nothing else.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer2
import androidx.constraintlayout.compose.designInfoProvider

@Suppress("FunctionName")
internal class FavoriteItemDesignInfoLambda(
    private val measurer: Measurer2,
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.designInfoProvider = measurer
    }
}
