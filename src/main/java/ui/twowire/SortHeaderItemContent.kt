package ui.twowire

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.l_2
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import g1.a0_2
import g1.b_2
import g1.c0_2
import g1.d0_2

import j2.e_2
import j2.k_2

import theme.SortIconColor

import v2.c_2

import zones.ZonesViewModel

class SortHeaderItemContent(
    private val items: List<Pair<String, Int>>,
    private val width: Float,
    private val viewModel: ZonesViewModel,
    private val selectedKey: Int,
    private val icon: c_2
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // Record which parameters changed since the last composition
        if ((dirty and 6) == 0) {
            // Bits 4 and 2 record whether the item scope changed, but only when the caller left
            // them unset.
            dirty = dirty or if (composer.changed(itemScope)) 4 else 2
        }
        if ((dirty and 0x30) == 0) {
            // Bits 0x20 and 0x10 record whether the index changed, again only if the caller left
            // them unset.
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Pattern 0x92 means both parameters are unchanged, so the header row is skipped unless
        // recomposition is forced.
        if (!composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val item =
                this@SortHeaderItemContent.items[index]
            composer.startReplaceGroup(-890983503)
            val label = item.first
            // The key is compared with selectedKey to decide whether this row shows the sort
            // direction icon.
            val key = item.second
            val rowModifier = l_2.f(
                Modifier,
                0.0f,
                1,
                null
            )
            val widthModifier =
                l_2.g(
                    rowModifier,
                    this@SortHeaderItemContent.width
                )
            val padding = widthModifier.padding(
                20.dp,
                0.dp,
                0.dp,
                0.dp
            )
            // The sortDirection test tag goes on every header row, not only the selected one.
            val sortMod: Modifier =
                padding.testTag(
                    "sortDirection"
                )
            composer.startReplaceGroup(1495286003)
            // The click action is keyed on the label because the label is the sort key passed to
            // sortZonesBy.
            val invalid = composer.changedInstance(viewModel) or
                    composer.changed(label)
            var rememberedValue = composer.rememberedValue()
            if (invalid || rememberedValue === Composer.Empty) {
                rememberedValue = SortToggleAction(
                    viewModel,
                    label
                )
                composer.updateRememberedValue(rememberedValue)
            }
            // The cast holds because only SortToggleAction instances are stored in this remembered
            // slot.
            val onClick = rememberedValue as () -> Unit
            composer.endReplaceGroup()
            val rowModifier2 =
                sortMod.clickable(
                    onClick = onClick
                )
            // The row's measure policy is built before node emission because the node needs it on
            // creation.
            val column = a0_2.b(
                b_2.a.d(),
                e_2.a.h(),
                composer,
                54
            )
            val cursorPos = ComposablesKt.getCurrentCompositeKeyHash(
                composer,
                0
            )
            val scope = composer.currentCompositionLocalMap
            val modifier = k_2.e(
                composer,
                rowModifier2
            )
            // Emit the row layout node
            val fn = ComposeUiNode.Constructor
            // Emitting a layout node needs a real applier; any other applier fails right away.
            if (composer.applier !is Applier<*>)
                invalidApplier()
            composer.startReusableNode()
            // A new node is created on first insertion; on recomposition the existing node is
            // reused.
            if (composer.inserting) {
                composer.createNode(fn)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(
                column,
                ComposeUiNode.SetMeasurePolicy
            )
            updater.set(
                scope,
                ComposeUiNode.SetResolvedCompositionLocals
            )
            val content = ComposeUiNode.SetCompositeKeyHash
            // The key hash is pushed to the node only when inserting or when it differs from the
            // remembered one, which avoids redundant writes.
            if (composer.inserting || composer.rememberedValue() != cursorPos) {
                composer.updateRememberedValue(cursorPos)
                composer.apply(cursorPos, content)
            }
            updater.set(
                modifier,
                ComposeUiNode.SetModifier
            )
            val scope2: d0_2 =
                d0_2.a
            // Selected rows get a larger text with weights 3, 2 and 1 for text, gap and icon.
            // Other rows have only a text of weight 1.
            if (key == this@SortHeaderItemContent.selectedKey) {
                // Each branch has its own group key, so switching the selection replaces the row
                // content instead of mismatching slots.
                composer.startReplaceGroup(-972346216)
                Text(
                    label,
                    c0_2.b(
                        scope2,
                        l_2.g(
                            Modifier,
                            44.dp
                        ),
                        3.0f,
                        false,
                        2,
                        null
                    ),
                    0L,
                    18.sp,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    3072,
                    0,
                    131060
                )
                Spacer(
                    c0_2.b(
                        scope2,
                        Modifier,
                        2.0f,
                        false,
                        2,
                        null
                    ),
                    composer,
                    0
                )
                // The icon is 80 percent of the row size, with 12 dp bottom padding to lift it.
                Icon(
                    this@SortHeaderItemContent.icon,
                    "Order",
                    c0_2.b(
                        scope2,
                        l_2.b(
                            Modifier,
                            0.8f
                        ),
                        1.0f,
                        false,
                        2,
                        null
                    ).padding(
                        0.dp,
                        0.dp,
                        0.dp,
                        12.dp
                    ),
                    SortIconColor,
                    composer,
                    3120,
                    0
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-971630364)
                Text(
                    label,
                    c0_2.b(
                        scope2,
                        l_2.g(
                            Modifier,
                            44.dp
                        ),
                        1.0f,
                        false,
                        2,
                        null
                    ),
                    0L,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    0,
                    0,
                    131068
                )
                composer.endReplaceGroup()
            }
            // endNode must pair with startReusableNode above, before the outer group closes.
            composer.endNode()
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
