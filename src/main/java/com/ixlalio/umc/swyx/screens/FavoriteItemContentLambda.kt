/*
 * Composable body for the favorite row's constraint layout. On each run it writes the
 * content-tracking state, resets the layout scope, and emits one list-item wrapper whose inner
 * content is FavoriteItemMainContent. It then compares the scope's helper hash to decide whether
 * to schedule onHelpersChanged. FavoriteItemMeasurePolicy reads the same contentTracker state
 * while measuring. When the composer allows skipping, the whole group is skipped.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.galvevik.vera.swyx.entity.model.SwyxFavorite
import com.ixlalio.umc.grid.compose.ui.components.MainListItemWrapper
import com.ixlalio.umc.swyx.viewmodel.SwyxFavoriteViewModel
import kotlin.jvm.internal.Ref

/**
 * Every field is captured once at construction. contentTracker, scope and onHelpersChanged drive
 * the layout bookkeeping, and the other fields are passed unchanged to FavoriteItemMainContent.
 */
@Suppress("FunctionName")
internal class FavoriteItemContentLambda(
    private val contentTracker: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val onItemClick: () -> Unit,
    private val viewModel: SwyxFavoriteViewModel,
    private val item: SwyxFavorite,
    private val avatar: String,
    private val isPresenceVisible: Boolean,
    private val presenceColor: Ref.ObjectRef<Color>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(
            composer,
            "C462@20987L9,467@21322L28:ConstraintLayout.kt#fysre8"
        )
        // The body runs unless the low two bits of changed equal 2 and the composer is skipping.
        // For example, changed = 2 on a skipping composer goes straight to skipToGroupEnd, while
        // changed = 0 always runs the body.
        if (changed and 3 != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1200550679,
                    changed,
                    -1,
                    "androidx.constraintlayout.compose.ConstraintLayout.<anonymous> (ConstraintLayout.kt:459)",
                )
            }
            // This is written before the content is emitted. The measure policy reads the same
            // state, which ties its measurement to this block.
            contentTracker.value = Unit
            // The hash is captured before reset, so helpers declared during this run can be
            // compared with the previous run's value.
            val previousHelperHash = scope.helpersHashCode
            scope.reset()
            run {
                composer.startReplaceGroup(649922914)
                sourceInformation(
                    composer,
                    "C162@5913L1194,162@5893L1214:SwyxFavoriteList.kt#oixo0g"
                )
                // The inner content is remembered through rememberComposableLambda under a fixed
                // key. It carries the click handler, view model, item, avatar and presence values.
                MainListItemWrapper(
                    content = rememberComposableLambda(
                        201705408,
                        true,
                        FavoriteItemMainContent(
                            onItemClick,
                            viewModel,
                            item,
                            avatar,
                            isPresenceVisible,
                            presenceColor,
                        ),
                        composer,
                        54,
                    ),
                    composer = composer,
                    changed = 48,
                )
                composer.endReplaceGroup()
            }
            // Helpers changed during composition: request a remeasure.
            if (scope.helpersHashCode != previousHelperHash) {
                // SideEffect defers onHelpersChanged until this composition is applied, so the
                // callback does not change state while composition is still running.
                SideEffect(
                    onHelpersChanged,
                    composer,
                    6
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
