/*
 * Item content for a lazy indexed list of favorites. For the row at index, it looks up
 * items[index] and emits a full-width column layout node holding one FavoriteItem. It first folds
 * whether scope and index changed into the changed flags, then asks the composer whether the body
 * must run, and otherwise skips the group. The node is created on first insertion and reused
 * afterwards, with its measure policy, composition locals, key hash and modifier set through
 * Updater. The row's click callback is cached in the composition and rebuilt only when onItemClick
 * or the item changes.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.Updater
import androidx.compose.runtime.currentCompositeKeyHashCode
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import com.galvevik.vera.swyx.entity.model.SwyxFavorite
import com.ixlalio.umc.swyx.viewmodel.SwyxContactListViewModel
import com.ixlalio.umc.swyx.viewmodel.SwyxFavoriteViewModel

/**
 * index comes from the lazy list and is used directly on items, so an index outside items makes
 * items[index] throw.
 */
@Suppress("FunctionName")
internal class ItemsIndexedItemContent(
    private val items: List<SwyxFavorite>,
    private val viewModel: SwyxFavoriteViewModel,
    private val contactViewModel: SwyxContactListViewModel,
    private val onItemClick: (SwyxFavorite) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changedFlags: Int) {
        var changed = changedFlags
        sourceInformation(
            composer,
            "CN(it)214@10668L26:LazyDsl.kt#428nma"
        )

        // The scope bits are only computed when the caller left them zero: 4 is added if the
        // composer reports scope as changed, else 2.
        if (changed and 6 == 0) {
            changed = changed or if (composer.changed(scope)) 4 else 2
        }
        // The index bits follow the same scheme as scope: 32 if the index changed, else 16, and
        // only when those bits arrive zero.
        if (changed and 0x30 == 0) {
            changed = changed or if (composer.changed(index)) 32 else 16
        }
        // Worked case: with changedFlags 0 and neither value changed, changed becomes 2 or 16 =
        // 18. Since 18 and 0x93 is 18, which is not 146, the first argument is true.
        if (composer.shouldExecute(
                changed and 0x93 != 146,
                changed and 1
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            // The item is read after the skip check, so a skipped call never touches items.
            val item = items[index]
            run {
                composer.startReplaceGroup(710006666)
                sourceInformation(
                    composer,
                    "CN(item)*64@2846L369:SwyxFavoriteList.kt#oixo0g"
                )

                // Full-width column node holding the favorite row.
                run {
                    val modifier = Modifier.fillMaxWidth()
                    sourceInformationMarkerStart(
                        composer,
                        1341605231,
                        "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo"
                    )
                    // With Top arrangement and Start alignment, children stack from the top and
                    // align to the start edge.
                    val measurePolicy: MeasurePolicy =
                        columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
                    sourceInformationMarkerStart(
                        composer,
                        -1159599143,
                        "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh"
                    )
                    // The key hash, locals and materialized modifier are gathered before the node
                    // starts, so Updater can apply them to it below.
                    val compositeKeyHash = currentCompositeKeyHashCode.hashCode()
                    val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
                    val materializedModifier = composer.materializeModifier(modifier)
                    val factory = ComposeUiNode.Constructor
                    sourceInformationMarkerStart(
                        composer,
                        -553112988,
                        "CC(ReusableComposeNode)N(factory,update,content)410@16187L9:Composables.kt#9igjgp"
                    )
                    if (composer.applier !is Applier<*>) {
                        invalidApplier()
                    }
                    composer.startReusableNode()
                    // A new node is created only while inserting. On recomposition the existing
                    // node is reused, and Updater writes only values that differ from the node's
                    // current ones.
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    val updater = Updater<ComposeUiNode>(composer)
                    updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    updater.set(compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
                    updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
                    updater.set(materializedModifier, ComposeUiNode.SetModifier)
                    sourceInformationMarkerStart(
                        composer,
                        2093002350,
                        "C89@4557L9:Column.kt#2w3rfo"
                    )
                    @Suppress("UNUSED_VARIABLE")
                    val columnScope: ColumnScope = ColumnScopeInstance
                    sourceInformationMarkerStart(
                        composer,
                        -925741655,
                        "C71@3118L65,67@2937L264:SwyxFavoriteList.kt#oixo0g"
                    )
                    sourceInformationMarkerStart(
                        composer,
                        108690291,
                        "CC(remember):SwyxFavoriteList.kt#9igjgp"
                    )
                    // Click handler is remembered per callback and item.
                    val invalid = composer.changed(onItemClick) or composer.changedInstance(item)
                    // Composer.Empty means nothing is remembered at this slot yet, as on first
                    // composition.
                    var onClick = composer.rememberedValue()
                    if (invalid || onClick == Composer.Empty) {
                        // When the same callback and item instance come back, the cached lambda is
                        // reused, so FavoriteItem receives the same onClick instance.
                        onClick = SwyxFavoriteListItemClickLambda(onItemClick, item)
                        composer.updateRememberedValue(onClick)
                    }
                    sourceInformationMarkerEnd(composer)
                    @Suppress("UNCHECKED_CAST")
                    FavoriteItem(viewModel, contactViewModel, item, onClick as () -> Unit, composer, 0)
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerEnd(composer)
                    // Closings mirror the starts in reverse order. The two markers after
                    // FavoriteItem close the content markers, endNode closes the node from
                    // startReusableNode, and the last three close the node, layout and column
                    // markers.
                    composer.endNode()
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerEnd(composer)
                }
                composer.endReplaceGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
